package com.raldavel.crm.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 业务日历 配置属性。
 */
@ConfigurationProperties(prefix = "garmeria.app.business-calendar")
public class BusinessCalendarProperties {

    /**
     * 节假日数据源（timor）地址，按年读取 {holidayApiBaseUrl}/api/holiday/year/{yyyy}
     */
    private String holidayApiBaseUrl = "https://timor.tech";

    public String getHolidayApiBaseUrl() {
        return holidayApiBaseUrl;
    }

    public void setHolidayApiBaseUrl(String holidayApiBaseUrl) {
        this.holidayApiBaseUrl = holidayApiBaseUrl;
    }
}
