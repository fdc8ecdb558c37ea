package com.raldavel.crm.dto.dashboard;

/**
 * DashboardMapper 的结果类型（该映射器尚无语句与调用方）。
 */
public class DashboardMessageDTO {
}
