/*
 * Exposes admin HTTP endpoints under /sys/api/admin to read, save, preview and per-card preview
 * the dashboard analytics configuration, and to sync the business calendar for the current year.
 * Each handler makes exactly one service call with the request values unchanged and wraps the
 * result in ApiResponse.success. No checks happen here apart from parameter binding and bean
 * validation. tenantId is optional on every endpoint that takes it, so the services receive null
 * when it is omitted.
 */
package com.raldavel.crm.controller;

import com.raldavel.crm.common.ApiResponse;
import com.raldavel.crm.dto.dashboard.DashboardAnalyticsCardDTO;
import com.raldavel.crm.dto.dashboard.DashboardAnalyticsPanelDTO;
import com.raldavel.crm.dto.dashboardanalytics.BusinessCalendarSyncResultDTO;
import com.raldavel.crm.dto.dashboardanalytics.DashboardAnalyticsConfigDTO;
import com.raldavel.crm.service.BusinessCalendarService;
import com.raldavel.crm.service.DashboardAnalyticsConfigService;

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
/**
 * 管理端仪表盘分析配置入口。
 */
public class DashboardAnalyticsAdminController {

    /**
     * The config service backs the read, save and preview handlers, while the calendar service
     * serves only the sync endpoint.
     */
    private final DashboardAnalyticsConfigService dashboardAnalyticsConfigService;
    private final BusinessCalendarService businessCalendarService;

    public DashboardAnalyticsAdminController(DashboardAnalyticsConfigService dashboardAnalyticsConfigService,
                                             BusinessCalendarService businessCalendarService) {
        this.dashboardAnalyticsConfigService = dashboardAnalyticsConfigService;
        this.businessCalendarService = businessCalendarService;
    }

    @GetMapping("/dashboard-analytics-config")
    public ApiResponse<DashboardAnalyticsConfigDTO> getConfig(@RequestParam(name = "tenantId", required = false) Long tenantId) {
        return ApiResponse.success(dashboardAnalyticsConfigService.getConfig(tenantId));
    }

    @PutMapping("/dashboard-analytics-config")
    public ApiResponse<Boolean> updateConfig(@Valid @RequestBody DashboardAnalyticsConfigDTO payload) {
        return ApiResponse.success(dashboardAnalyticsConfigService.saveConfig(payload));
    }

    @GetMapping("/dashboard-analytics-config/preview")
    public ApiResponse<DashboardAnalyticsPanelDTO> preview(@RequestParam(name = "tenantId", required = false) Long tenantId) {
        return ApiResponse.success(dashboardAnalyticsConfigService.preview(tenantId));
    }

    @GetMapping("/dashboard-analytics-config/preview/card-detail")
    public ApiResponse<DashboardAnalyticsCardDTO> previewCardDetail(@RequestParam(name = "tenantId", required = false) Long tenantId,
                                                                    @RequestParam(name = "cardKey") String cardKey,
                                                                    @RequestParam(name = "dimension", required = false) String dimension) {
        return ApiResponse.success(dashboardAnalyticsConfigService.previewCard(tenantId, cardKey, dimension));
    }

    /**
     * This is mapped to POST because it triggers a sync rather than a read. Which year counts as
     * current is decided inside syncCurrentYear.
     */
    @PostMapping("/dashboard-analytics-config/calendar/sync-current-year")
    public ApiResponse<BusinessCalendarSyncResultDTO> syncCurrentYearCalendar(@RequestParam(name = "tenantId", required = false) Long tenantId) {
        return ApiResponse.success(businessCalendarService.syncCurrentYear(tenantId));
    }
}
