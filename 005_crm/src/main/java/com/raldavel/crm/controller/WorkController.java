/*
 * Exposes the work module's REST endpoints under /api/work and forwards each one to WorkService,
 * which does all the work; the controller keeps no state besides that service. Most handlers read
 * the caller id from the X-User-Id header, pass it through CurrentUserUtils.requireCurrentUserId,
 * hand the returned id and the request data to the service, and wrap the result in
 * ApiResponse.success. The two file download endpoints return a Resource loaded by the service
 * directly, with no user header. Coordinate parsing for reverse geocoding is the only input
 * handling done here rather than in the service.
 */
package com.raldavel.crm.controller;

import com.raldavel.crm.common.ApiResponse;
import com.raldavel.crm.common.BusinessException;
import com.raldavel.crm.common.CurrentUserUtils;
import com.raldavel.crm.dto.work.CreateWorkCheckInRequest;
import com.raldavel.crm.dto.work.CreateWorkDailyReportRequest;
import com.raldavel.crm.dto.work.WorkCheckInExportDTO;
import com.raldavel.crm.dto.work.WorkDailyReportExportDTO;
import com.raldavel.crm.dto.work.WorkDailyReportRequirementDTO;
import com.raldavel.crm.dto.work.WorkHistoryItemDTO;
import com.raldavel.crm.dto.work.WorkHistoryPageDTO;
import com.raldavel.crm.dto.work.WorkOverviewDTO;
import com.raldavel.crm.dto.work.WorkReportAttachmentDTO;
import com.raldavel.crm.dto.work.WorkReportToUserDTO;
import com.raldavel.crm.dto.work.WorkSpeechTranscriptionDTO;
import com.raldavel.crm.service.WorkService;
import com.garmeria.common.annotation.Log;

import jakarta.validation.Valid;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.core.io.Resource;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.CacheControl;
import org.springframework.http.MediaType;
import org.springframework.http.MediaTypeFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 工作管理接口，负责工作台的数据聚合、记录保存与历史查询。
 */
@RestController
@RequestMapping("/api/work")
public class WorkController {

    /**
     * Injected through the constructor and shared by every handler; final, so it is set once when
     * the controller is built.
     */
    private final WorkService workService;

    public WorkController(WorkService workService) {
        this.workService = workService;
    }

    /**
     * 获取工作台聚合数据。
     *
     * @param userId 当前用户 ID
     * @return 工作总览数据
     */
    @GetMapping("/overview")
    public ApiResponse<WorkOverviewDTO> getOverview(@RequestHeader("X-User-Id") Long userId) {
        // Any exception thrown by the user-id check or by the service propagates out of the
        // handler, so success is wrapped only around a returned value.
        return ApiResponse.success(workService.getOverview(CurrentUserUtils.requireCurrentUserId(userId)));
    }

    @GetMapping("/daily-report-requirement")
    public ApiResponse<WorkDailyReportRequirementDTO> getDailyReportRequirement(@RequestHeader("X-User-Id") Long userId) {
        return ApiResponse.success(workService.getDailyReportRequirement(CurrentUserUtils.requireCurrentUserId(userId)));
    }

    @GetMapping("/report-message-users")
    public ApiResponse<List<WorkReportToUserDTO>> listReportMessageUsers(@RequestHeader("X-User-Id") Long userId,
            @RequestParam(value = "keyword", required = false) String keyword) {
        // keyword is optional and is passed through as null when absent, so any filtering rule for
        // a missing keyword lives in the service.
        return ApiResponse.success(workService.listReportMessageUsers(CurrentUserUtils.requireCurrentUserId(userId), keyword));
    }

    /**
     * 分页查询当前用户的工作历史记录。
     *
     * @param userId 当前用户 ID
     * @param type 过滤类型
     * @param page 当前页码
     * @param size 每页条数
     * @return 工作历史分页数据
     */
    @GetMapping("/history")
    public ApiResponse<WorkHistoryPageDTO> getHistory(@RequestHeader("X-User-Id") Long userId,
                                                      @RequestParam(value = "type", required = false) String type,
                                                      @RequestParam(value = "page", defaultValue = "1") int page,
                                                      @RequestParam(value = "size", defaultValue = "8") int size) {
        // Without query parameters this asks for page 1 with 8 items; values are passed as given,
        // so zero or negative numbers reach the service unchanged.
        return ApiResponse.success(workService.getHistory(CurrentUserUtils.requireCurrentUserId(userId), type, page, size));
    }

    @GetMapping("/history/reports/{reportId}")
    public ApiResponse<WorkHistoryItemDTO> getReportHistoryItem(@RequestHeader("X-User-Id") Long userId,
                                                                 @PathVariable("reportId") Long reportId) {
        // Both the resolved user id and the report id go to the service, which looks up the single
        // history item.
        return ApiResponse.success(workService.getReportHistoryItem(CurrentUserUtils.requireCurrentUserId(userId), reportId));
    }

    /**
     * Dates bind from ISO text in yyyy-MM-dd form; every filter is optional and becomes null when
     * omitted, and the service returns the rows as a list rather than a file.
     */
    @GetMapping("/checkins/export-data")
    public ApiResponse<List<WorkCheckInExportDTO>> exportCheckIns(
            @RequestHeader("X-User-Id") Long userId,
            @RequestParam(value = "startDate", required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate startDate,
            @RequestParam(value = "endDate", required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate endDate,
            @RequestParam(value = "keyword", required = false) String keyword,
            @RequestParam(value = "deptName", required = false) String deptName,
            @RequestParam(value = "bizType", required = false) String bizType,
            @RequestParam(value = "status", required = false) String status) {
        return ApiResponse.success(workService.exportCheckIns(
                CurrentUserUtils.requireCurrentUserId(userId), startDate, endDate, keyword, deptName, bizType, status));
    }

    /**
     * Same filter set and binding as the check-in export, but returns daily report rows.
     */
    @GetMapping("/daily-reports/export-data")
    public ApiResponse<List<WorkDailyReportExportDTO>> exportDailyReports(
            @RequestHeader("X-User-Id") Long userId,
            @RequestParam(value = "startDate", required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate startDate,
            @RequestParam(value = "endDate", required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate endDate,
            @RequestParam(value = "keyword", required = false) String keyword,
            @RequestParam(value = "deptName", required = false) String deptName,
            @RequestParam(value = "bizType", required = false) String bizType,
            @RequestParam(value = "status", required = false) String status) {
        return ApiResponse.success(workService.exportDailyReports(
                CurrentUserUtils.requireCurrentUserId(userId), startDate, endDate, keyword, deptName, bizType, status));
    }

    /**
     * 根据经纬度解析位置名称。
     *
     * @param latitudeText 纬度文本
     * @param longitudeText 经度文本
     * @return 位置名称
     */
    @GetMapping("/reverse-geocode")
    public ApiResponse<String> reverseGeocode(@RequestHeader(value = "X-User-Id", required = false) Long userId,
                                              @RequestParam(value = "lat", required = false) String latitudeText,
                                              @RequestParam(value = "lon", required = false) String longitudeText) {
        // The user header is optional here: when present it goes through the same check as
        // elsewhere, but the returned id is discarded, and when absent the lookup runs with no
        // user at all.
        if (userId != null) {
            CurrentUserUtils.requireCurrentUserId(userId);
        }
        // Latitude is bounded to -90..90 and longitude to -180..180; both bounds are inclusive
        // because parseCoordinate rejects only values strictly below min or above max.
        BigDecimal latitude = parseCoordinate(latitudeText, "纬度", new BigDecimal("-90"), new BigDecimal("90"));
        BigDecimal longitude = parseCoordinate(longitudeText, "经度", new BigDecimal("-180"), new BigDecimal("180"));
        // Only the two parsed BigDecimal values reach the service, so raw text never leaves this
        // controller.
        return ApiResponse.success(workService.resolveLocationName(latitude, longitude));
    }

    /**
     * 保存打卡记录。
     *
     * @param userId 当前用户 ID
     * @param request 打卡保存请求
     * @return 记录 ID
     */
    @PostMapping("/checkins")
    @Log(type = "工作管理", value = "提交打卡")
    public ApiResponse<Long> saveCheckIn(@RequestHeader("X-User-Id") Long userId,
                                         @Valid @RequestBody CreateWorkCheckInRequest request) {
        // @Valid makes Spring check the request body's constraints before this line runs; the
        // service returns the new record's id.
        return ApiResponse.success(workService.saveCheckIn(CurrentUserUtils.requireCurrentUserId(userId), request));
    }

    /**
     * 上传打卡照片。
     */
    @PostMapping(path = "/checkin-photos", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    @Log(type = "工作管理", value = "上传打卡照片")
    public ApiResponse<String> uploadCheckInPhoto(@RequestHeader("X-User-Id") Long userId,
                                                   @RequestPart("file") MultipartFile file) {
        // The multipart part must be named "file"; the service returns a string for the stored
        // photo.
        return ApiResponse.success(workService.uploadCheckInPhoto(CurrentUserUtils.requireCurrentUserId(userId), file));
    }

    /**
     * The pattern .+ makes the path variable take the whole file name, including its dot and
     * extension.
     */
    @GetMapping("/checkin-photos/{fileName:.+}")
    public ResponseEntity<Resource> getCheckInPhoto(@PathVariable("fileName") String fileName) {
        Resource resource = workService.loadCheckInPhoto(fileName);
        // MediaTypeFactory guesses the type from the resource's file name and falls back to
        // application/octet-stream when it cannot; max-age of 7 days gives a Cache-Control max-age
        // of 604800 seconds.
        return ResponseEntity.ok()
                .contentType(MediaTypeFactory.getMediaType(resource).orElse(MediaType.APPLICATION_OCTET_STREAM))
                .cacheControl(CacheControl.maxAge(7, TimeUnit.DAYS))
                .body(resource);
    }

    /**
     * 上传日报附件，返回附件信息。
     */
    @PostMapping(path = "/report-attachments", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    @Log(type = "工作管理", value = "上传日报附件")
    public ApiResponse<WorkReportAttachmentDTO> uploadReportAttachment(@RequestHeader("X-User-Id") Long userId,
                                                                       @RequestPart("file") MultipartFile file) {
        // Unlike the photo upload, the result is a DTO describing the attachment rather than a
        // plain string.
        return ApiResponse.success(workService.uploadReportAttachment(CurrentUserUtils.requireCurrentUserId(userId), file));
    }

    /**
     * Same file-name pattern as the photo endpoint, but files are loaded through the service's
     * report-attachment lookup.
     */
    @GetMapping("/report-attachments/{fileName:.+}")
    public ResponseEntity<Resource> getReportAttachment(@PathVariable("fileName") String fileName) {
        Resource resource = workService.loadReportAttachment(fileName);
        // Uses the same content-type fallback and 7-day cache header as check-in photos.
        return ResponseEntity.ok()
                .contentType(MediaTypeFactory.getMediaType(resource).orElse(MediaType.APPLICATION_OCTET_STREAM))
                .cacheControl(CacheControl.maxAge(7, TimeUnit.DAYS))
                .body(resource);
    }

    /**
     * Audio arrives as the multipart part "file" and the service returns the transcription as a
     * DTO.
     */
    @PostMapping(path = "/report-speech/transcribe", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    @Log(type = "工作管理", value = "日报语音转写")
    public ApiResponse<WorkSpeechTranscriptionDTO> transcribeReportSpeech(@RequestHeader("X-User-Id") Long userId,
                                                                          @RequestPart("file") MultipartFile file) {
        return ApiResponse.success(workService.transcribeReportSpeech(CurrentUserUtils.requireCurrentUserId(userId), file));
    }

    /**
     * 保存日报记录。
     *
     * @param userId 当前用户 ID
     * @param request 日报保存请求
     * @return 记录 ID
     */
    @PostMapping("/daily-reports")
    @Log(type = "工作管理", value = "提交日报")
    public ApiResponse<Long> saveDailyReport(@RequestHeader("X-User-Id") Long userId,
                                             @Valid @RequestBody CreateWorkDailyReportRequest request) {
        // Body constraints are validated before the service call; the returned Long is the saved
        // report's id.
        return ApiResponse.success(workService.saveDailyReport(CurrentUserUtils.requireCurrentUserId(userId), request));
    }

    /**
     * 将经纬度文本转换为数值并校验取值范围。
     *
     * @param value 原始文本
     * @param fieldName 字段名称
     * @param min 最小允许值
     * @param max 最大允许值
     * @return 转换后的经纬度数值
     */
    private BigDecimal parseCoordinate(String value, String fieldName, BigDecimal min, BigDecimal max) {
        // Null, empty and whitespace-only text all fail with the "cannot be empty" message, before
        // any parsing is tried.
        if (value == null || value.isBlank()) {
            throw new BusinessException(fieldName + "不能为空");
        }
        try {
            // Trimming lets input such as " 45.5 " parse as 45.5; BigDecimal also accepts exponent
            // form, so "1e2" becomes 100, which fails the latitude range check.
            BigDecimal coordinate = new BigDecimal(value.trim());
            // compareTo ignores scale, so "90.00" equals the bound 90 and is accepted, while
            // 90.0001 is rejected.
            if (coordinate.compareTo(min) < 0 || coordinate.compareTo(max) > 0) {
                throw new BusinessException(fieldName + "超出有效范围");
            }
            return coordinate;
        } catch (NumberFormatException ex) {
            // Text the BigDecimal constructor cannot parse, such as "abc", raises
            // NumberFormatException, which is turned here into a format error naming the field.
            throw new BusinessException(fieldName + "格式不正确");
        }
    }
}
