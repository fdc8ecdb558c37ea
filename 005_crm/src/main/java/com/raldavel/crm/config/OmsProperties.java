/*
 * Binds the garmeria.app.oms properties to the OMS base address, two request paths, an access
 * token with its header name, and a timeout. Every setting except baseUrl and token has a default;
 * those two stay null until configured.
 */
package com.raldavel.crm.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * OMS 配置属性。
 */
@ConfigurationProperties(prefix = "garmeria.app.oms")
public class OmsProperties {

    /** OMS 服务地址，例如 https://oms.example.com */
    private String baseUrl;
    /** 售前人员列表接口路径 */
    private String preSalesPath = "/api/crm/pre-sales";
    /** 商机推送（立项）接口路径 */
    private String pushOpportunityPath = "/api/crm/projects";
    /** 调用 OMS 的访问令牌 */
    private String token;
    /** 访问令牌所在的请求头 */
    private String tokenHeader = "X-Oms-Token";
    /** 连接与读取超时（秒） */
    private int timeoutSeconds = 10;

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Stored exactly as given, with no trimming or trailing-slash handling in this class.
     */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getPreSalesPath() {
        return preSalesPath;
    }

    /**
     * Replacing the default path does not check for a leading slash.
     */
    public void setPreSalesPath(String preSalesPath) {
        this.preSalesPath = preSalesPath;
    }

    public String getPushOpportunityPath() {
        return pushOpportunityPath;
    }

    public void setPushOpportunityPath(String pushOpportunityPath) {
        this.pushOpportunityPath = pushOpportunityPath;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getTokenHeader() {
        return tokenHeader;
    }

    public void setTokenHeader(String tokenHeader) {
        this.tokenHeader = tokenHeader;
    }

    /**
     * A plain int in seconds, defaulting to 10; this class applies no bound, so zero or negative
     * values pass through unchanged.
     */
    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public void setTimeoutSeconds(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }
}
