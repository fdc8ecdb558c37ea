/*
 * Admin endpoints under /sys/api/admin for WeCom app settings and report-reminder settings. They
 * read and save both sets of settings, report WeCom configuration and business-calendar status,
 * sync the current year's business calendar, and trigger a test send. Each method forwards
 * straight to ReportReminderService and wraps the result in ApiResponse.success. The read
 * endpoints and the calendar sync take an optional tenantId query parameter. The save and test
 * endpoints take a validated JSON body and no tenantId parameter.
 */
package com.raldavel.crm.controller;

import com.raldavel.crm.common.ApiResponse;
import com.raldavel.crm.dto.dashboardanalytics.BusinessCalendarStatusDTO;
import com.raldavel.crm.dto.dashboardanalytics.BusinessCalendarSyncResultDTO;
import com.raldavel.crm.dto.reminder.ReportReminderConfigDTO;
import com.raldavel.crm.dto.reminder.ReportReminderTestRequest;
import com.raldavel.crm.dto.reminder.WecomAppConfigDTO;
import com.raldavel.crm.dto.reminder.WecomConfigStatusDTO;
import com.raldavel.crm.service.ReportReminderService;

import jakarta.validation.Valid;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/sys/api/admin")
public class ReportReminderAdminController {

    private final ReportReminderService reportReminderService;

    public ReportReminderAdminController(ReportReminderService reportReminderService) {
        this.reportReminderService = reportReminderService;
    }

    /**
     * tenantId is optional; if it is omitted, the service is called with null.
     */
    @GetMapping("/wecom-app-config")
    public ApiResponse<WecomAppConfigDTO> getWecomAppConfig(@RequestParam(value = "tenantId", required = false) Long tenantId) {
        return ApiResponse.success(reportReminderService.getWecomAppConfig(tenantId));
    }

    /**
     * The GET returns the same WecomAppConfigDTO type that this endpoint accepts, so a client can
     * edit the fetched object and send it back. The Boolean returned is the service's own result.
     */
    @PutMapping("/wecom-app-config")
    public ApiResponse<Boolean> updateWecomAppConfig(@Valid @RequestBody WecomAppConfigDTO payload) {
        return ApiResponse.success(reportReminderService.saveWecomAppConfig(payload));
    }

    @GetMapping("/wecom-config-status")
    public ApiResponse<WecomConfigStatusDTO> getWecomConfigStatus(@RequestParam(value = "tenantId", required = false) Long tenantId) {
        return ApiResponse.success(reportReminderService.getWecomConfigStatus(tenantId));
    }

    @GetMapping("/report-reminder-config")
    public ApiResponse<ReportReminderConfigDTO> getReportReminderConfig(@RequestParam(value = "tenantId", required = false) Long tenantId) {
        return ApiResponse.success(reportReminderService.getReportReminderConfig(tenantId));
    }

    /**
     * The calendar status comes back as a dashboard-analytics DTO rather than a reminder DTO.
     * tenantId is forwarded the same way as in the other reads.
     */
    @GetMapping("/report-reminder-calendar-status")
    public ApiResponse<BusinessCalendarStatusDTO> getReportReminderCalendarStatus(@RequestParam(value = "tenantId", required = false) Long tenantId) {
        return ApiResponse.success(reportReminderService.getBusinessCalendarStatus(tenantId));
    }

    /**
     * No year is passed in, so which year counts as current is settled inside
     * syncCurrentYearBusinessCalendar.
     */
    @PostMapping("/report-reminder-calendar/sync-current-year")
    public ApiResponse<BusinessCalendarSyncResultDTO> syncReportReminderCalendar(@RequestParam(value = "tenantId", required = false) Long tenantId) {
        return ApiResponse.success(reportReminderService.syncCurrentYearBusinessCalendar(tenantId));
    }

    /**
     * Spring validates the payload before saveReportReminderConfig runs, so a body that fails is
     * rejected with no save attempted.
     */
    @PutMapping("/report-reminder-config")
    public ApiResponse<Boolean> updateReportReminderConfig(@Valid @RequestBody ReportReminderConfigDTO payload) {
        return ApiResponse.success(reportReminderService.saveReportReminderConfig(payload));
    }

    /**
     * Bean validation on the test request runs before testSend, and the Boolean is returned
     * exactly as the service gives it.
     */
    @PostMapping("/report-reminder-config/test")
    public ApiResponse<Boolean> testReportReminderConfig(@Valid @RequestBody ReportReminderTestRequest payload) {
        return ApiResponse.success(reportReminderService.testSend(payload));
    }
}
