/*
 * Backs the work module: field check-ins with photos, one daily report per user per day, a
 * combined history of both, filtered exports, storage of uploaded files, and speech-to-text for
 * reports. Dates and times are computed in Asia/Shanghai. The tenant comes from the security
 * context or else from the user's primary tenant, and role codes matched against
 * WorkReportProperties decide whether a report is required and whether recipients and attachments
 * are available; the save, upload and recipient-listing paths check these flags again on the
 * server. Exports and single-report reads ask CrmDataVisibilityService which owners the caller may
 * see. JSON list columns are written with toJson and read back leniently as lists.
 */
package com.raldavel.crm.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garmeria.security.SpringSecurityTenantProvider;
import com.raldavel.crm.common.BusinessException;
import com.raldavel.crm.common.CurrentUserRoleCodesResponseAdvice;
import com.raldavel.crm.config.WorkReportProperties;
import com.raldavel.crm.dto.speech.SpeechRecognitionConfigDTO;
import com.raldavel.crm.dto.work.CreateWorkCheckInRequest;
import com.raldavel.crm.dto.work.CreateWorkDailyReportRequest;
import com.raldavel.crm.dto.work.WorkCheckInExportDTO;
import com.raldavel.crm.dto.work.WorkDailyReportDTO;
import com.raldavel.crm.dto.work.WorkDailyReportExportDTO;
import com.raldavel.crm.dto.work.WorkDailyReportRequirementDTO;
import com.raldavel.crm.dto.work.WorkHistoryItemDTO;
import com.raldavel.crm.dto.work.WorkHistoryPageDTO;
import com.raldavel.crm.dto.work.WorkOverviewDTO;
import com.raldavel.crm.dto.work.WorkReportAttachmentDTO;
import com.raldavel.crm.dto.work.WorkReportLineItemDTO;
import com.raldavel.crm.dto.work.WorkReportToUserDTO;
import com.raldavel.crm.dto.work.WorkSpeechTranscriptionDTO;
import com.raldavel.crm.dto.work.WorkTomorrowPlanItemDTO;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.BufferingClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.web.multipart.MultipartFile;

/**
 * 工作管理：外勤打卡、日报、工作历史、导出与日报语音转写。
 */
@Service
public class WorkService {

    private static final Logger log = LoggerFactory.getLogger(WorkService.class);

    /**
     * Every "today", check-in time and displayed submit time is computed in this zone, independent
     * of the server default.
     */
    private static final ZoneId ZONE_ID = ZoneId.of("Asia/Shanghai");
    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm");
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final Set<String> BIZ_TYPES = Set.of("sales", "channel", "opportunity");
    /**
     * SQL fragment pasted into queries; combined with coalesce(status, 'submitted'), a null status
     * counts as submitted.
     */
    private static final String SUBMITTED_STATUSES = "('submitted', 'read', 'reviewed')";
    private static final String CHECKIN_PHOTO_DIR = "checkin-photos";
    private static final String REPORT_ATTACHMENT_DIR = "report-attachments";
    /**
     * URL prefix returned for check-in photos; the file name after it is what loadCheckInPhoto
     * receives.
     */
    private static final String CHECKIN_PHOTO_URL = "/api/work/checkin-photos/";
    private static final String REPORT_ATTACHMENT_URL = "/api/work/report-attachments/";
    /**
     * File names accepted by loadFile: a single segment of letters, digits, dot, underscore and
     * hyphen, so no separator can reach path resolution.
     */
    private static final Pattern FLAT_FILE_NAME = Pattern.compile("[A-Za-z0-9._-]+");
    /**
     * Extensions kept on stored files: 1 to 10 letters or digits; anything else is dropped from
     * the stored name.
     */
    private static final Pattern FILE_EXTENSION = Pattern.compile("[A-Za-z0-9]{1,10}");
    /**
     * Number of history items embedded in the overview.
     */
    private static final int OVERVIEW_HISTORY_SIZE = 8;
    /**
     * Upper bound on recipient candidates returned by one search.
     */
    private static final int MESSAGE_USER_LIMIT = 50;

    private final JdbcTemplate jdbcTemplate;
    private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    private final ObjectMapper objectMapper;
    private final WorkReportProperties workReportProperties;
    private final ReportReminderService reportReminderService;
    private final SpeechRecognitionConfigService speechRecognitionConfigService;
    private final CrmDataVisibilityService dataVisibilityService;
    private final SpringSecurityTenantProvider tenantProvider;

    public WorkService(JdbcTemplate jdbcTemplate,
                       NamedParameterJdbcTemplate namedParameterJdbcTemplate,
                       ObjectMapper objectMapper,
                       WorkReportProperties workReportProperties,
                       ReportReminderService reportReminderService,
                       SpeechRecognitionConfigService speechRecognitionConfigService,
                       CrmDataVisibilityService dataVisibilityService,
                       SpringSecurityTenantProvider tenantProvider) {
        this.jdbcTemplate = jdbcTemplate;
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
        this.objectMapper = objectMapper;
        this.workReportProperties = workReportProperties;
        this.reportReminderService = reportReminderService;
        this.speechRecognitionConfigService = speechRecognitionConfigService;
        this.dataVisibilityService = dataVisibilityService;
        this.tenantProvider = tenantProvider;
    }

    public WorkOverviewDTO getOverview(Long userId) {
        LocalDate today = LocalDate.now(ZONE_ID);
        LocalDate monthStart = today.withDayOfMonth(1);
        LocalDate nextMonthStart = monthStart.plusMonths(1);
        // Only reports in submitted, read or reviewed status count; the first id returned becomes
        // todayReportId.
        List<Long> todayReportIds = jdbcTemplate.queryForList(
                "select id from work_daily_report where user_id = ? and report_date = ? and coalesce(status, 'submitted') in "
                        + SUBMITTED_STATUSES,
                Long.class, userId, today);
        WorkOverviewDTO overview = new WorkOverviewDTO();
        overview.setToday(today.toString());
        overview.setTodayReportId(todayReportIds.isEmpty() ? null : todayReportIds.get(0));
        overview.setTodayReportSubmitted(!todayReportIds.isEmpty());
        overview.setTodayCheckInCount(count("select count(1) from work_checkin where user_id = ? and checkin_date = ?", userId, today));
        // Month ranges are half-open, from day 1 of this month up to, but not including, day 1 of
        // the next month.
        overview.setMonthCheckInCount(count(
                "select count(1) from work_checkin where user_id = ? and checkin_date >= ? and checkin_date < ?",
                userId, monthStart, nextMonthStart));
        overview.setMonthReportCount(count(
                "select count(1) from work_daily_report where user_id = ? and report_date >= ? and report_date < ? "
                        + "and coalesce(status, 'submitted') in " + SUBMITTED_STATUSES,
                userId, monthStart, nextMonthStart));
        // Embeds the first page of the combined check-in and report history.
        overview.setHistory(getHistory(userId, "all", 1, OVERVIEW_HISTORY_SIZE));
        return overview;
    }

    /**
     * 按用户角色编码解析日报是否必填，以及汇报对象选择、附件上传是否可见。
     */
    public WorkDailyReportRequirementDTO getDailyReportRequirement(Long userId) {
        // Role codes are trimmed and lowercased and blanks are dropped, so they match configured
        // codes normalized the same way in matchesAny.
        Set<String> roleCodes = jdbcTemplate.queryForList(CurrentUserRoleCodesResponseAdvice.USER_ROLE_CODES_SQL, String.class, userId)
                .stream()
                .filter(StringUtils::hasText)
                .map(code -> code.trim().toLowerCase(Locale.ROOT))
                .collect(Collectors.toSet());
        WorkReportProperties.DailyReport config = workReportProperties.getDailyReport();
        WorkDailyReportRequirementDTO requirement = new WorkDailyReportRequirementDTO();
        // Required when any role is on the required list; otherwise required by default unless a
        // role is on the optional list. Roles {sales}, required [manager], optional [sales] and
        // default true give false.
        requirement.setRequired(matchesAny(roleCodes, config.getRequiredRoleCodes())
                || (!matchesAny(roleCodes, config.getOptionalRoleCodes()) && config.isRequiredByDefault()));
        requirement.setNotifyUsersVisible(isVisible(roleCodes, config.getNotifyUsers()));
        requirement.setAttachmentsVisible(isVisible(roleCodes, config.getAttachments()));
        return requirement;
    }

    /**
     * 日报汇报对象候选：同租户的在职用户（不含本人）。
     */
    public List<WorkReportToUserDTO> listReportMessageUsers(Long userId, String keyword) {
        Long tenantId = resolveTenantId(userId);
        // An empty list is returned when no tenant resolves or the user's roles hide recipient
        // selection.
        if (tenantId == null || !getDailyReportRequirement(userId).isNotifyUsersVisible()) {
            return List.of();
        }
        String normalizedKeyword = trimToNull(keyword);
        MapSqlParameterSource params = new MapSqlParameterSource()
                .addValue("tenantId", tenantId)
                .addValue("userId", userId)
                .addValue("limit", MESSAGE_USER_LIMIT)
                .addValue("keyword", normalizedKeyword == null ? null : "%" + normalizedKeyword + "%");
        // Grouping by user joins all org memberships into one dept_name separated by '、'; the
        // author is excluded, and at most 50 rows come back, sorted by name and then user id.
        return namedParameterJdbcTemplate.query(
                """
                select
                    u.user_id,
                    coalesce(nullif(btrim(u.display_name), ''), u.username) as name,
                    u.username,
                    string_agg(distinct o.org_name, '、' order by o.org_name) as dept_name
                from sys_user u
                join sys_tenant_user tu on tu.user_id = u.user_id
                left join sys_org o on o.id = tu.org_id and coalesce(o.is_deleted, 0) = 0
                where tu.tenant_id = :tenantId
                  and u.user_id <> :userId
                  and coalesce(tu.is_deleted, 0) = 0
                  and coalesce(u.is_deleted, 0) = 0
                  and coalesce(u.status, 1) = 1
                """
                        + (normalizedKeyword == null ? "" : """
                          and (u.display_name ilike :keyword or u.username ilike :keyword
                               or u.phone ilike :keyword or o.org_name ilike :keyword)
                        """)
                        + """
                group by u.user_id, u.display_name, u.username
                order by name asc, u.user_id asc
                limit :limit
                """,
                params,
                (rs, rowNum) -> {
                    WorkReportToUserDTO user = new WorkReportToUserDTO();
                    user.setUserId(rs.getLong("user_id"));
                    user.setName(rs.getString("name"));
                    user.setAccount(rs.getString("username"));
                    user.setDeptName(rs.getString("dept_name"));
                    return user;
                });
    }

    /**
     * 当前用户的打卡与日报历史，按日期、时间倒序分页。
     */
    public WorkHistoryPageDTO getHistory(Long userId, String type, int page, int size) {
        // A blank type means all; other values are trimmed and lowercased, and anything besides
        // all, checkin or report is rejected.
        String normalizedType = trimToNull(type) == null ? "all" : type.trim().toLowerCase(Locale.ROOT);
        boolean withCheckIns = "all".equals(normalizedType) || "checkin".equals(normalizedType);
        boolean withReports = "all".equals(normalizedType) || "report".equals(normalizedType);
        if (!withCheckIns && !withReports) {
            throw new BusinessException("历史记录类型不正确");
        }
        // Page is at least 1 and size is clamped to 1..50; page 0 with size 100 becomes page 1
        // with size 50.
        int currentPage = Math.max(page, 1);
        int pageSize = Math.min(Math.max(size, 1), 50);
        List<String> parts = new ArrayList<>();
        if (withCheckIns) {
            // Both branches project the same four columns so they can be combined with union all.
            parts.add("select 'checkin' as item_type, id, checkin_date as item_date, checkin_time as item_time "
                    + "from work_checkin where user_id = :userId");
        }
        if (withReports) {
            // For reports, the time is submit_time converted to Asia/Shanghai; reports without one
            // sort last within their date because of "nulls last".
            parts.add("select 'report' as item_type, id, report_date as item_date, "
                    + "(submit_time at time zone 'Asia/Shanghai')::time as item_time from work_daily_report where user_id = :userId");
        }
        String union = String.join(" union all ", parts);
        MapSqlParameterSource params = new MapSqlParameterSource()
                .addValue("userId", userId)
                .addValue("limit", pageSize)
                .addValue("offset", (long) (currentPage - 1) * pageSize);
        Long total = namedParameterJdbcTemplate.queryForObject("select count(1) from (" + union + ") h", params, Long.class);
        // Only type and id are fetched for the page; full rows are loaded afterwards with at most
        // one query per table.
        List<Map<String, Object>> keys = namedParameterJdbcTemplate.queryForList(
                "select item_type, id from (" + union + ") h "
                        + "order by item_date desc, item_time desc nulls last, id desc limit :limit offset :offset",
                params);
        Map<String, WorkHistoryItemDTO> loaded = new HashMap<>();
        List<Long> checkInIds = idsOfType(keys, "checkin");
        List<Long> reportIds = idsOfType(keys, "report");
        // A table is queried only when the page holds ids of that type.
        if (!checkInIds.isEmpty()) {
            namedParameterJdbcTemplate.query("select * from work_checkin where id in (:ids)", Map.of("ids", checkInIds),
                    (rs, rowNum) -> loaded.put("checkin:" + rs.getLong("id"), mapCheckInItem(rs)));
        }
        if (!reportIds.isEmpty()) {
            namedParameterJdbcTemplate.query("select * from work_daily_report where id in (:ids)", Map.of("ids", reportIds),
                    (rs, rowNum) -> loaded.put("report:" + rs.getLong("id"), toHistoryItem(mapReport(rs))));
        }
        WorkHistoryPageDTO result = new WorkHistoryPageDTO();
        // Items follow the sorted order of keys, not load order; a key whose row did not load is
        // dropped, so a page can hold fewer items than its size.
        result.setItems(keys.stream()
                .map(key -> loaded.get(key.get("item_type") + ":" + key.get("id")))
                .filter(Objects::nonNull)
                .toList());
        result.setTotal(total == null ? 0 : total);
        result.setPage(currentPage);
        result.setSize(pageSize);
        return result;
    }

    /**
     * 单条日报：提交人、汇报对象，或数据可见范围覆盖提交人的用户可查看；汇报对象首次查看时标记为已读。
     */
    public WorkHistoryItemDTO getReportHistoryItem(Long userId, Long reportId) {
        List<WorkDailyReportDTO> reports = jdbcTemplate.query("select * from work_daily_report where id = ?",
                (rs, rowNum) -> mapReport(rs), reportId);
        if (reports.isEmpty()) {
            throw new BusinessException("日报不存在");
        }
        WorkDailyReportDTO report = reports.get(0);
        // Access is allowed to the author, to anyone listed as a recipient, or to users whose
        // DAILY_REPORT visibility covers the author.
        boolean author = Objects.equals(userId, report.getUserId());
        boolean recipient = report.getReportToUserIds() != null && report.getReportToUserIds().contains(userId);
        if (!author && !recipient && !isVisibleOwner(userId, "DAILY_REPORT", report.getUserId())) {
            throw new BusinessException("无权查看该日报");
        }
        // Only a recipient who is not the author moves submitted to read; the where clause repeats
        // status = 'submitted' so a row that has already moved on is left unchanged.
        if (!author && recipient && "submitted".equals(report.getStatus())) {
            jdbcTemplate.update("update work_daily_report set status = 'read', updated_at = now() where id = ? and status = 'submitted'",
                    reportId);
            // The returned copy is updated as well, so the caller sees read without reading the
            // row again.
            report.setStatus("read");
        }
        return toHistoryItem(report);
    }

    public List<WorkCheckInExportDTO> exportCheckIns(Long userId, LocalDate startDate, LocalDate endDate, String keyword,
                                                     String deptName, String bizType, String status) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        StringBuilder sql = new StringBuilder("select * from work_checkin where 1 = 1");
        // Tenant, visibility, date and department filters are shared with the report export; the
        // filters below are added only when they have text.
        appendExportFilters(sql, params, userId, "CHECKIN", "checkin_date", startDate, endDate, deptName);
        if (trimToNull(status) != null) {
            sql.append(" and status = :status");
            params.addValue("status", status.trim());
        }
        if (trimToNull(keyword) != null) {
            sql.append(" and (user_name ilike :keyword or biz_name ilike :keyword or location_text ilike :keyword)");
            params.addValue("keyword", "%" + keyword.trim() + "%");
        }
        if (trimToNull(bizType) != null) {
            sql.append(" and biz_type = :bizType");
            params.addValue("bizType", bizType.trim());
        }
        // Newest first, with id as the final tie-breaker so the order is stable.
        sql.append(" order by checkin_date desc, checkin_time desc, id desc");
        return namedParameterJdbcTemplate.query(sql.toString(), params, (rs, rowNum) -> {
            WorkHistoryItemDTO item = mapCheckInItem(rs);
            WorkCheckInExportDTO row = new WorkCheckInExportDTO();
            row.setId(item.getId());
            row.setCheckinDate(item.getDate());
            row.setCheckinTime(item.getTime());
            row.setUserName(item.getUserName());
            row.setDeptName(item.getDeptName());
            row.setBizType(item.getBizType());
            row.setBizName(item.getBizName());
            row.setLocationText(item.getLocationText());
            row.setLatitude(item.getLatitude());
            row.setLongitude(item.getLongitude());
            row.setStatus(item.getStatus());
            row.setRemark(item.getRemark());
            // Photo URLs are flattened into one comma-separated cell; an empty list gives an empty
            // string.
            row.setPhotoUrls(String.join(",", item.getPhotoUrls()));
            return row;
        });
    }

    public List<WorkDailyReportExportDTO> exportDailyReports(Long userId, LocalDate startDate, LocalDate endDate, String keyword,
                                                             String deptName, String bizType, String status) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        StringBuilder sql = new StringBuilder("select * from work_daily_report where 1 = 1");
        appendExportFilters(sql, params, userId, "DAILY_REPORT", "report_date", startDate, endDate, deptName);
        if (trimToNull(status) != null) {
            // A null status matches a "submitted" filter because of the coalesce.
            sql.append(" and coalesce(status, 'submitted') = :status");
            params.addValue("status", status.trim());
        }
        if (trimToNull(keyword) != null) {
            sql.append(" and (user_name ilike :keyword or work_content ilike :keyword or tomorrow_plan ilike :keyword)");
            params.addValue("keyword", "%" + keyword.trim() + "%");
        }
        if (trimToNull(bizType) != null) {
            // line_items is stored as JSON array text; jsonb containment matches reports with at
            // least one line item whose bizType equals the filter, and a null or empty column is
            // read as [].
            sql.append(" and coalesce(nullif(line_items, ''), '[]')::jsonb @> jsonb_build_array(jsonb_build_object('bizType', :bizType))");
            params.addValue("bizType", bizType.trim());
        }
        sql.append(" order by report_date desc, submit_time desc nulls last, id desc");
        return namedParameterJdbcTemplate.query(sql.toString(), params, (rs, rowNum) -> {
            WorkDailyReportDTO report = mapReport(rs);
            WorkDailyReportExportDTO row = new WorkDailyReportExportDTO();
            row.setId(report.getId());
            row.setReportDate(report.getDate());
            row.setSubmitTime(report.getSubmitTime());
            row.setUserName(report.getUserName());
            row.setDeptName(report.getDeptName());
            row.setStatus(report.getStatus());
            row.setScore(report.getScore());
            row.setWorkContent(report.getWorkContent());
            row.setTomorrowPlan(report.getTomorrowPlan());
            // Each line item becomes "bizName：text", with editorText preferred over content;
            // without a biz name the text alone is used, items with neither are skipped, and lines
            // are joined with newlines.
            row.setLineItemSummary(report.getLineItems().stream()
                    .map(item -> {
                        String text = firstText(item.getEditorText(), item.getContent());
                        return trimToNull(item.getBizName()) == null ? text : item.getBizName().trim() + "：" + defaultText(text, "");
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.joining("\n")));
            // Plan items contribute their trimmed content, one per line; blank entries are
            // skipped.
            row.setPlanSummary(report.getPlanItems().stream()
                    .map(item -> trimToNull(item.getContent()))
                    .filter(Objects::nonNull)
                    .collect(Collectors.joining("\n")));
            return row;
        });
    }

    /**
     * 没有接入逆地理编码服务，位置名称即经纬度本身（纬度, 经度，最多 6 位小数）。
     */
    public String resolveLocationName(BigDecimal latitude, BigDecimal longitude) {
        return formatCoordinate(latitude) + ", " + formatCoordinate(longitude);
    }

    public Long saveCheckIn(Long userId, CreateWorkCheckInRequest request) {
        String bizType = trimToNull(request.getBizType());
        // bizType may be null or one of sales, channel or opportunity; when it is null, biz id and
        // biz name are stored as null even if the request sent them.
        if (bizType != null && !BIZ_TYPES.contains(bizType)) {
            throw new BusinessException("关联业务类型不正确");
        }
        Long tenantId = resolveTenantId(userId);
        Map<String, Object> user = findUserNames(tenantId, userId);
        // Date and time come from the server clock in Asia/Shanghai, truncated to whole seconds;
        // the request cannot set them.
        LocalDateTime now = LocalDateTime.now(ZONE_ID).withNano(0);
        // Status is always normal, and user and department names are copied onto the row, so
        // history and export read names straight from work_checkin.
        return jdbcTemplate.queryForObject(
                """
                insert into work_checkin (
                    tenant_id, user_id, checkin_date, checkin_time, latitude, longitude, location_text, photo_urls,
                    biz_type, biz_id, biz_name, remark, status, user_name, dept_name, created_at
                ) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'normal', ?, ?, now())
                returning id
                """,
                Long.class,
                tenantId, userId, now.toLocalDate(), now.toLocalTime(), request.getLatitude(), request.getLongitude(),
                trimToNull(request.getLocationText()), toJson(request.getPhotoUrls() == null ? List.of() : request.getPhotoUrls()),
                bizType, bizType == null ? null : request.getBizId(), bizType == null ? null : trimToNull(request.getBizName()),
                trimToNull(request.getRemark()), user.get("user_name"), user.get("dept_name"));
    }

    public String uploadCheckInPhoto(Long userId, MultipartFile file) {
        requireFile(file);
        // Only the declared content type is checked; it must start with image/ in any case.
        if (file.getContentType() == null || !file.getContentType().toLowerCase(Locale.ROOT).startsWith("image/")) {
            throw new BusinessException("打卡照片必须是图片");
        }
        // Returns the public URL, for example /api/work/checkin-photos/<32 hex>.jpg.
        return CHECKIN_PHOTO_URL + storeFile(CHECKIN_PHOTO_DIR, file);
    }

    public Resource loadCheckInPhoto(String fileName) {
        return loadFile(CHECKIN_PHOTO_DIR, fileName);
    }

    public WorkReportAttachmentDTO uploadReportAttachment(Long userId, MultipartFile file) {
        requireFile(file);
        // Role visibility is checked on the server as well, so a hidden feature cannot be used by
        // calling the endpoint directly.
        if (!getDailyReportRequirement(userId).isAttachmentsVisible()) {
            throw new BusinessException("当前角色不能上传日报附件");
        }
        String fileName = storeFile(REPORT_ATTACHMENT_DIR, file);
        WorkReportAttachmentDTO attachment = new WorkReportAttachmentDTO();
        attachment.setFileName(fileName);
        // The original name is reduced to its last path segment; when that is blank, the stored
        // name is used instead.
        attachment.setOriginalName(defaultText(StringUtils.getFilename(file.getOriginalFilename()), fileName));
        attachment.setUrl(REPORT_ATTACHMENT_URL + fileName);
        attachment.setSize(file.getSize());
        attachment.setContentType(file.getContentType());
        return attachment;
    }

    public Resource loadReportAttachment(String fileName) {
        return loadFile(REPORT_ATTACHMENT_DIR, fileName);
    }

    /**
     * 通过生效的语音识别配置（租户配置，否则全局配置）调用语音识别服务转写录音。
     */
    public WorkSpeechTranscriptionDTO transcribeReportSpeech(Long userId, MultipartFile file) {
        requireFile(file);
        // The tenant passed in decides which configuration is effective; a disabled config or one
        // without a base URL stops here.
        SpeechRecognitionConfigDTO config = speechRecognitionConfigService.getEffectiveConfig(resolveTenantId(userId));
        String configuredUrl = trimToNull(config.getBaseUrl());
        if (!config.isEnabled() || configuredUrl == null) {
            throw new BusinessException("语音识别服务未配置");
        }
        // Trailing slashes are stripped so the configured path can be appended without doubling
        // the slash.
        String baseUrl = configuredUrl.replaceAll("/+$", "");
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        // Both timeouts are at least 1 second, even when configured as 0 or negative.
        requestFactory.setConnectTimeout(Duration.ofSeconds(Math.max(1, config.getConnectTimeoutSeconds())));
        requestFactory.setReadTimeout(Duration.ofSeconds(Math.max(1, config.getReadTimeoutSeconds())));
        RestClient client = RestClient.builder()
                .requestFactory(new BufferingClientHttpRequestFactory(requestFactory))
                .defaultHeaders(headers -> applyApiKey(headers, config))
                .build();

        String originalName = defaultText(StringUtils.getFilename(file.getOriginalFilename()), "speech.wav");
        HttpHeaders partHeaders = new HttpHeaders();
        partHeaders.setContentType(file.getContentType() == null
                ? MediaType.APPLICATION_OCTET_STREAM : MediaType.parseMediaType(file.getContentType()));
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // The audio is read fully into memory; the anonymous subclass reports the original file
        // name because a plain ByteArrayResource has none, and the multipart part takes its
        // filename from getFilename.
        form.add(defaultText(config.getFileFieldName(), "file"), new HttpEntity<>(new ByteArrayResource(readBytes(file)) {
            @Override
            public String getFilename() {
                return originalName;
            }
        }, partHeaders));
        // Optional fields are sent only when their text form is not blank, and each value is
        // trimmed.
        addFormValue(form, "model", config.getModel());
        addFormValue(form, "language", config.getLanguage());
        addFormValue(form, "prompt", config.getPrompt());
        addFormValue(form, "response_format", config.getResponseFormat());
        addFormValue(form, "temperature", config.getTemperature());
        addFormValue(form, "hotwords", config.getHotwords());
        addFormValue(form, "enable_speaker_diarization", config.getEnableSpeakerDiarization());
        addFormValue(form, "enable_speaker_identification", config.getEnableSpeakerIdentification());
        addFormValue(form, "enable_text_cleanup", config.getEnableTextCleanup());
        if (config.getTimestampGranularities() != null) {
            // Comma-separated granularities become repeated timestamp_granularities[] fields;
            // "word, segment" sends word and segment, and blank pieces are skipped.
            for (String granularity : config.getTimestampGranularities().split(",")) {
                addFormValue(form, "timestamp_granularities[]", trimToNull(granularity));
            }
        }

        // Posts to the configured transcribe path, or /v1/audio/transcriptions by default; HTTP
        // and connection errors become BusinessException in callSpeechService.
        String body = callSpeechService(() -> client.post()
                .uri(URI.create(baseUrl + defaultText(config.getTranscribePath(), "/v1/audio/transcriptions")))
                .contentType(MediaType.MULTIPART_FORM_DATA)
                .body(form)
                .retrieve()
                .body(String.class));
        WorkSpeechTranscriptionDTO result = new WorkSpeechTranscriptionDTO();
        // With response format text, the body is the transcript itself and is returned trimmed
        // without JSON parsing.
        if ("text".equalsIgnoreCase(trimToNull(config.getResponseFormat()))) {
            result.setText(body == null ? "" : body.trim());
            return result;
        }
        JsonNode response = readJson(body);
        // A synchronous reply carries text or result.text; if neither is present but task_id or id
        // is, the job is polled at the status path with {task_id} replaced.
        String text = transcriptText(response);
        String taskId = firstText(response.path("task_id").asText(null), response.path("id").asText(null));
        if (text == null && taskId != null) {
            text = pollTranscriptionTask(client, baseUrl + defaultText(config.getTaskStatusPath(), "/v1/tasks/{task_id}")
                    .replace("{task_id}", taskId), config);
        }
        // An empty string is returned when no text was found.
        result.setText(defaultText(text, ""));
        return result;
    }

    /**
     * 保存日报（每人每天一份，重复提交覆盖当天日报），随后发送提交通知；通知失败不影响保存。
     */
    public Long saveDailyReport(Long userId, CreateWorkDailyReportRequest request) {
        WorkDailyReportRequirementDTO requirement = getDailyReportRequirement(userId);
        LocalDate reportDate = request.getReportDate() == null ? LocalDate.now(ZONE_ID) : request.getReportDate();
        // Attachments and recipients are kept only when the user's roles show those features;
        // otherwise whatever the request sent is discarded.
        List<WorkReportAttachmentDTO> attachments = requirement.isAttachmentsVisible() && request.getAttachments() != null
                ? request.getAttachments() : List.of();
        List<Long> reportToUserIds = requirement.isNotifyUsersVisible() && request.getReportToUserIds() != null
                ? request.getReportToUserIds().stream().filter(id -> id != null && id > 0 && !id.equals(userId)).distinct().toList()
                : List.of();
        Long tenantId = resolveTenantId(userId);
        Map<String, Object> user = findUserNames(tenantId, userId);
        // Upsert on (user_id, report_date): saving again on the same date replaces the content,
        // resets status to submitted and refreshes submit_time, and returning * yields the stored
        // row for the notification.
        WorkDailyReportDTO report = jdbcTemplate.queryForObject(
                """
                insert into work_daily_report (
                    tenant_id, user_id, report_date, user_name, dept_name, work_content, tomorrow_plan, line_items,
                    plan_items, attachments, report_to_user_ids, status, submit_time, created_at, updated_at
                ) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'submitted', now(), now(), now())
                on conflict (user_id, report_date) do update set
                    tenant_id = excluded.tenant_id,
                    user_name = excluded.user_name,
                    dept_name = excluded.dept_name,
                    work_content = excluded.work_content,
                    tomorrow_plan = excluded.tomorrow_plan,
                    line_items = excluded.line_items,
                    plan_items = excluded.plan_items,
                    attachments = excluded.attachments,
                    report_to_user_ids = excluded.report_to_user_ids,
                    status = 'submitted',
                    submit_time = excluded.submit_time,
                    updated_at = now()
                returning *
                """,
                (rs, rowNum) -> mapReport(rs),
                tenantId, userId, reportDate, user.get("user_name"), user.get("dept_name"),
                trimToNull(request.getWorkContent()), trimToNull(request.getTomorrowPlan()),
                toJson(request.getLineItems() == null ? List.of() : request.getLineItems()),
                toJson(request.getPlanItems() == null ? List.of() : request.getPlanItems()),
                toJson(attachments), toJson(reportToUserIds));
        Long reportId = report.getId();
        try {
            // Notification runs after the upsert, outside any shown transaction, so a notification
            // failure cannot undo the saved report.
            reportReminderService.notifyReportSubmitted(userId, reportId, report);
        } catch (RuntimeException exception) {
            log.warn("Report submit notify failed for report {} of user {}", reportId, userId, exception);
        }
        return reportId;
    }

    private void appendExportFilters(StringBuilder sql, MapSqlParameterSource params, Long userId, String resourceType,
                                     String dateColumn, LocalDate startDate, LocalDate endDate, String deptName) {
        // Visibility is resolved for the caller's tenant; the tenant filter is added only when a
        // tenant resolves.
        Long tenantId = resolveTenantId(userId);
        CrmDataVisibilityService.DataVisibility visibility = dataVisibilityService.resolveVisibility(userId, tenantId, resourceType);
        if (tenantId != null) {
            sql.append(" and tenant_id = :tenantId");
            params.addValue("tenantId", tenantId);
        }
        // Without all-data access, rows are limited to the visible owners plus the caller, so the
        // caller's own rows are always included.
        if (!visibility.allDataAccess()) {
            Set<Long> ownerIds = new LinkedHashSet<>(visibility.visibleOwnerUserIds());
            ownerIds.add(userId);
            sql.append(" and user_id in (:ownerUserIds)");
            params.addValue("ownerUserIds", ownerIds);
        }
        // Both date bounds are inclusive; dateColumn comes only from the callers' constant column
        // names.
        if (startDate != null) {
            sql.append(" and ").append(dateColumn).append(" >= :startDate");
            params.addValue("startDate", startDate);
        }
        if (endDate != null) {
            sql.append(" and ").append(dateColumn).append(" <= :endDate");
            params.addValue("endDate", endDate);
        }
        if (trimToNull(deptName) != null) {
            sql.append(" and dept_name = :deptName");
            params.addValue("deptName", deptName.trim());
        }
    }

    private boolean isVisibleOwner(Long userId, String resourceType, Long ownerUserId) {
        CrmDataVisibilityService.DataVisibility visibility =
                dataVisibilityService.resolveVisibility(userId, resolveTenantId(userId), resourceType);
        // Same rule as the export filter, except that the caller is not added implicitly; author
        // access is checked separately in getReportHistoryItem.
        return visibility.allDataAccess() || visibility.visibleOwnerUserIds().contains(ownerUserId);
    }

    private Long resolveTenantId(Long userId) {
        // A positive tenant from the security context wins; otherwise the user's primary tenant is
        // looked up, and it may be null.
        Long tenantId = tenantProvider.getCurrentTenantId();
        if (tenantId != null && tenantId > 0) {
            return tenantId;
        }
        return reportReminderService.findPrimaryTenantId(userId);
    }

    /**
     * 用户姓名（显示名，否则账号）与所在部门（同一租户内的组织名称）。
     */
    private Map<String, Object> findUserNames(Long tenantId, Long userId) {
        // The name is the display name when it is not blank, else the username; dept_name joins
        // the names of live orgs in this tenant and is null when there are none.
        List<Map<String, Object>> rows = jdbcTemplate.queryForList(
                """
                select
                    coalesce(nullif(btrim(u.display_name), ''), u.username) as user_name,
                    (
                        select string_agg(distinct o.org_name, '、' order by o.org_name)
                        from sys_tenant_user tu
                        join sys_org o on o.id = tu.org_id
                        where tu.user_id = u.user_id
                          and tu.tenant_id = ?
                          and coalesce(tu.is_deleted, 0) = 0
                          and coalesce(o.is_deleted, 0) = 0
                    ) as dept_name
                from sys_user u
                where u.user_id = ?
                """,
                tenantId, userId);
        // An unknown user id is an error rather than saving a row without names.
        if (rows.isEmpty()) {
            throw new BusinessException("用户不存在");
        }
        return rows.get(0);
    }

    private WorkHistoryItemDTO mapCheckInItem(ResultSet rs) throws SQLException {
        WorkHistoryItemDTO item = new WorkHistoryItemDTO();
        item.setId(rs.getLong("id"));
        item.setType("checkin");
        // Date is ISO text and time is HH:mm; a null time stays null.
        item.setDate(rs.getObject("checkin_date", LocalDate.class).toString());
        LocalTime time = rs.getObject("checkin_time", LocalTime.class);
        item.setTime(time == null ? null : time.format(TIME_FORMATTER));
        item.setStatus(rs.getString("status"));
        item.setUserId(rs.getLong("user_id"));
        item.setUserName(rs.getString("user_name"));
        item.setDeptName(rs.getString("dept_name"));
        item.setLocationText(rs.getString("location_text"));
        item.setLatitude(rs.getBigDecimal("latitude"));
        item.setLongitude(rs.getBigDecimal("longitude"));
        // A blank or unreadable photo column becomes an empty list rather than an error.
        item.setPhotoUrls(readJson(rs.getString("photo_urls"), new TypeReference<List<String>>() {
        }));
        item.setBizType(rs.getString("biz_type"));
        item.setBizId(rs.getObject("biz_id", Long.class));
        item.setBizName(rs.getString("biz_name"));
        item.setRemark(rs.getString("remark"));
        return item;
    }

    private WorkDailyReportDTO mapReport(ResultSet rs) throws SQLException {
        WorkDailyReportDTO report = new WorkDailyReportDTO();
        report.setId(rs.getLong("id"));
        report.setUserId(rs.getLong("user_id"));
        report.setUserName(rs.getString("user_name"));
        report.setDeptName(rs.getString("dept_name"));
        report.setDate(rs.getObject("report_date", LocalDate.class).toString());
        OffsetDateTime submitTime = rs.getObject("submit_time", OffsetDateTime.class);
        // submit_time is converted to Asia/Shanghai and formatted yyyy-MM-dd HH:mm; toHistoryItem
        // relies on this exact layout.
        report.setSubmitTime(submitTime == null ? null : submitTime.atZoneSameInstant(ZONE_ID).format(DATE_TIME_FORMATTER));
        // A null status reads as submitted, matching the SQL coalesce used by the counts and
        // filters.
        report.setStatus(defaultText(rs.getString("status"), "submitted"));
        report.setScore(rs.getObject("score", Integer.class));
        report.setWorkContent(rs.getString("work_content"));
        report.setTomorrowPlan(rs.getString("tomorrow_plan"));
        report.setLineItems(readJson(rs.getString("line_items"), new TypeReference<List<WorkReportLineItemDTO>>() {
        }));
        report.setPlanItems(readJson(rs.getString("plan_items"), new TypeReference<List<WorkTomorrowPlanItemDTO>>() {
        }));
        report.setAttachments(readJson(rs.getString("attachments"), new TypeReference<List<WorkReportAttachmentDTO>>() {
        }));
        report.setReportToUserIds(readJson(rs.getString("report_to_user_ids"), new TypeReference<List<Long>>() {
        }));
        return report;
    }

    private WorkHistoryItemDTO toHistoryItem(WorkDailyReportDTO report) {
        WorkHistoryItemDTO item = new WorkHistoryItemDTO();
        item.setId(report.getId());
        item.setType("report");
        item.setDate(report.getDate());
        // substring(11) keeps the HH:mm part of the text built by mapReport; "yyyy-MM-dd 09:30"
        // gives 09:30.
        item.setTime(report.getSubmitTime() == null ? null : report.getSubmitTime().substring(11));
        item.setStatus(report.getStatus());
        item.setUserId(report.getUserId());
        item.setUserName(report.getUserName());
        item.setDeptName(report.getDeptName());
        item.setReport(report);
        return item;
    }

    private List<Long> idsOfType(List<Map<String, Object>> keys, String type) {
        // Keeps the order of the keys; ids go through Number so any numeric type returned by the
        // driver works.
        return keys.stream()
                .filter(key -> type.equals(key.get("item_type")))
                .map(key -> ((Number) key.get("id")).longValue())
                .toList();
    }

    private int count(String sql, Object... args) {
        // A null count is treated as 0.
        Integer value = jdbcTemplate.queryForObject(sql, Integer.class, args);
        return value == null ? 0 : value;
    }

    private boolean matchesAny(Set<String> roleCodes, Collection<String> configured) {
        // Configured codes are trimmed and lowercased to match the normalized role set; blank
        // entries never match.
        return configured.stream()
                .filter(StringUtils::hasText)
                .anyMatch(code -> roleCodes.contains(code.trim().toLowerCase(Locale.ROOT)));
    }

    private boolean isVisible(Set<String> roleCodes, WorkReportProperties.FeatureVisibility visibility) {
        // The hidden list wins over the visible list, and the default applies only when neither
        // matches; a role on both lists hides the feature.
        if (matchesAny(roleCodes, visibility.getHiddenRoleCodes())) {
            return false;
        }
        return matchesAny(roleCodes, visibility.getVisibleRoleCodes()) || visibility.isVisibleByDefault();
    }

    private String formatCoordinate(BigDecimal value) {
        // Rounds half-up to 6 decimals and strips trailing zeros: 31.2300004 gives 31.23, and
        // 120.0000001 gives 1.2E+2 before the scale is reset.
        BigDecimal rounded = value.setScale(6, RoundingMode.HALF_UP).stripTrailingZeros();
        // A negative scale left by stripping zeros is set back to 0, so toPlainString prints 120
        // instead of 1.2E+2.
        return (rounded.scale() < 0 ? rounded.setScale(0) : rounded).toPlainString();
    }

    private void requireFile(MultipartFile file) {
        // Null and zero-byte uploads are rejected the same way.
        if (file == null || file.isEmpty()) {
            throw new BusinessException("请选择要上传的文件");
        }
    }

    /**
     * 以 UUID 加原扩展名作为存储文件名（单段、无目录），返回该文件名。
     */
    private String storeFile(String directory, MultipartFile file) {
        String extension = StringUtils.getFilenameExtension(file.getOriginalFilename());
        // The UUID without dashes gives 32 hex characters; the extension is lowercased and kept
        // only if FILE_EXTENSION matches, so photo.JPG becomes <32 hex>.jpg and a.tar.gz keeps
        // only .gz.
        String fileName = UUID.randomUUID().toString().replace("-", "")
                + (extension != null && FILE_EXTENSION.matcher(extension).matches() ? "." + extension.toLowerCase(Locale.ROOT) : "");
        Path folder = uploadFolder(directory);
        try (InputStream input = file.getInputStream()) {
            // The folder is created on demand; Files.copy without replace options fails instead of
            // overwriting an existing file.
            Files.createDirectories(folder);
            Files.copy(input, folder.resolve(fileName));
        } catch (IOException exception) {
            log.error("Failed to store uploaded file {} in {}", fileName, folder, exception);
            throw new BusinessException("文件保存失败");
        }
        return fileName;
    }

    private Resource loadFile(String directory, String fileName) {
        // The name must match the flat pattern and contain no "..", so it resolves to one entry
        // directly inside the upload folder; null or anything else is rejected before the file
        // system is touched.
        if (fileName == null || !FLAT_FILE_NAME.matcher(fileName).matches() || fileName.contains("..")) {
            throw new BusinessException("文件名不正确");
        }
        Path path = uploadFolder(directory).resolve(fileName);
        // Directories and missing files are both reported as not found.
        if (!Files.isRegularFile(path)) {
            throw new BusinessException("文件不存在");
        }
        return new FileSystemResource(path);
    }

    private Path uploadFolder(String directory) {
        // The default ./uploads/work is relative to the working directory; the path is made
        // absolute and normalized.
        return Paths.get(defaultText(workReportProperties.getUploadDir(), "./uploads/work"), directory).toAbsolutePath().normalize();
    }

    private byte[] readBytes(MultipartFile file) {
        try {
            return file.getBytes();
        } catch (IOException exception) {
            throw new BusinessException("读取录音文件失败");
        }
    }

    private void applyApiKey(HttpHeaders headers, SpeechRecognitionConfigDTO config) {
        String apiKey = trimToNull(config.getApiKey());
        if (apiKey == null) {
            return;
        }
        String header = defaultText(config.getApiKeyHeader(), "X-API-Key");
        // For the Authorization header, "Bearer " is added unless the key already starts with it
        // in any case; key abc becomes "Bearer abc". Other headers get the raw key.
        boolean bearer = HttpHeaders.AUTHORIZATION.equalsIgnoreCase(header) && !apiKey.regionMatches(true, 0, "Bearer ", 0, 7);
        headers.set(header, bearer ? "Bearer " + apiKey : apiKey);
    }

    private void addFormValue(MultiValueMap<String, Object> form, String name, Object value) {
        // Values go through String.valueOf, so booleans and numbers are sent as text; null and
        // blank values are skipped.
        if (value != null && StringUtils.hasText(String.valueOf(value))) {
            form.add(name, String.valueOf(value).trim());
        }
    }

    private String pollTranscriptionTask(RestClient client, String statusUrl, SpeechRecognitionConfigDTO config) {
        // The deadline is at least 1 second away and the sleep before each poll is at least 100
        // ms, even for zero or negative settings.
        long deadline = System.currentTimeMillis() + Math.max(1, config.getTaskTimeoutSeconds()) * 1000L;
        while (true) {
            try {
                Thread.sleep(Math.max(100, config.getTaskPollIntervalMillis()));
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                throw new BusinessException("语音识别已中断");
            }
            // A status request that fails throws through callSpeechService; a missing status reads
            // as "" and keeps the loop polling.
            JsonNode task = readJson(callSpeechService(() -> client.get().uri(URI.create(statusUrl)).retrieve().body(String.class)));
            String status = task.path("status").asText("").toLowerCase(Locale.ROOT);
            if (Set.of("completed", "succeeded", "success").contains(status)) {
                // A completed task may still carry no text, in which case null is returned.
                return transcriptText(task);
            }
            if (Set.of("failed", "error").contains(status)) {
                throw new BusinessException("语音识别失败：" + defaultText(task.path("error").asText(null), status));
            }
            // The deadline is checked only after a poll, so the status of that last poll is still
            // inspected.
            if (System.currentTimeMillis() > deadline) {
                throw new BusinessException("语音识别超时，请稍后重试");
            }
        }
    }

    private String callSpeechService(Supplier<String> call) {
        try {
            return call.get();
        } catch (RestClientResponseException exception) {
            // An HTTP error body is parsed for error.message, falling back to "HTTP <status>" when
            // it is absent or the body is not JSON.
            JsonNode error = readJson(exception.getResponseBodyAsString());
            throw new BusinessException("语音识别失败：" + defaultText(error.path("error").path("message").asText(null),
                    "HTTP " + exception.getStatusCode().value()));
        } catch (ResourceAccessException exception) {
            // Connection and I/O failures are logged in full but reported with a generic message;
            // other runtime exceptions pass through unchanged.
            log.warn("Speech recognition service not reachable", exception);
            throw new BusinessException("语音识别服务连接失败");
        }
    }

    private String transcriptText(JsonNode response) {
        // Prefers top-level text and falls back to result.text; blank values count as absent.
        return firstText(response.path("text").asText(null), response.path("result").path("text").asText(null));
    }

    private JsonNode readJson(String body) {
        try {
            // Null, blank or invalid JSON becomes an empty object, so later path lookups see
            // missing nodes instead of throwing.
            return body == null || body.isBlank() ? objectMapper.createObjectNode() : objectMapper.readTree(body);
        } catch (JsonProcessingException exception) {
            return objectMapper.createObjectNode();
        }
    }

    private <T> List<T> readJson(String json, TypeReference<List<T>> type) {
        // Returns a new mutable list for blank text, a JSON null and unreadable input; unreadable
        // text is logged and otherwise ignored.
        if (!StringUtils.hasText(json)) {
            return new ArrayList<>();
        }
        try {
            List<T> values = objectMapper.readValue(json, type);
            return values == null ? new ArrayList<>() : values;
        } catch (JsonProcessingException exception) {
            log.warn("Ignore unreadable work JSON column: {}", json);
            return new ArrayList<>();
        }
    }

    private String toJson(Object value) {
        try {
            return objectMapper.writeValueAsString(value);
        } catch (JsonProcessingException exception) {
            // Serialization failure of request data is reported as a format error to the caller.
            throw new BusinessException("数据格式不正确");
        }
    }

    private String firstText(String... values) {
        // Returns the first value with text, trimmed, or null when all are blank.
        for (String value : values) {
            if (StringUtils.hasText(value)) {
                return value.trim();
            }
        }
        return null;
    }

    private String defaultText(String value, String defaultValue) {
        // The value is trimmed when it has text; the default is returned exactly as given.
        return StringUtils.hasText(value) ? value.trim() : defaultValue;
    }

    private String trimToNull(String value) {
        return StringUtils.hasText(value) ? value.trim() : null;
    }
}
