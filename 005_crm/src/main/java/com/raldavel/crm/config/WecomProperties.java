/*
 * Binds the garmeria.app.wecom properties for the WeCom server API and web sign-in. These cover
 * the API and authorize base URLs (both with defaults), an optional corp id, agent id and secret,
 * a default tenant, callback and frontend URLs, a default redirect path, and lifetimes in seconds
 * for state and ticket values.
 */
package com.raldavel.crm.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 企业微信 配置属性。
 */
@ConfigurationProperties(prefix = "garmeria.app.wecom")
public class WecomProperties {

    /**
     * 企业微信服务端接口地址
     */
    private String apiBaseUrl = "https://qyapi.weixin.qq.com/cgi-bin";

    public String getApiBaseUrl() {
        return apiBaseUrl;
    }

    /**
     * Overrides the built-in server API address; the value is stored as given, with no trimming.
     */
    public void setApiBaseUrl(String apiBaseUrl) {
        this.apiBaseUrl = apiBaseUrl;
    }

    /** 企业微信网页授权地址（浏览器跳转）。 */
    private String authorizeUrl = "https://open.weixin.qq.com/connect/oauth2/authorize";
    /** 免登录应用的企业 ID、应用 ID 与 Secret；未配置时取租户的 wecom_app_config。 */
    private String corpId;
    private String agentId;
    private String secret;
    /** 免登录默认租户：取其 wecom_app_config，并优先登录到该租户。 */
    private Long tenantId;
    /** /api/wecom/sso/callback 的公网地址，其域名须为企业微信应用的可信域名。 */
    private String callbackUrl;
    /** 接收 ?ticket= 的前端页面地址。 */
    private String frontendUrl;
    /**
     * Defaults to "/" when no other path is configured.
     */
    private String defaultRedirectPath = "/";
    /**
     * State values default to 300 seconds (5 minutes) and tickets to 120 seconds (2 minutes); both
     * are plain longs with no range check here.
     */
    private long stateTtlSeconds = 300L;
    private long ticketTtlSeconds = 120L;

    public String getAuthorizeUrl() {
        return authorizeUrl;
    }

    public void setAuthorizeUrl(String authorizeUrl) {
        this.authorizeUrl = authorizeUrl;
    }

    public String getCorpId() {
        return corpId;
    }

    public void setCorpId(String corpId) {
        this.corpId = corpId;
    }

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    /**
     * A Long wrapper, so an absent setting stays null rather than becoming 0.
     */
    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public String getFrontendUrl() {
        return frontendUrl;
    }

    public void setFrontendUrl(String frontendUrl) {
        this.frontendUrl = frontendUrl;
    }

    public String getDefaultRedirectPath() {
        return defaultRedirectPath;
    }

    public void setDefaultRedirectPath(String defaultRedirectPath) {
        this.defaultRedirectPath = defaultRedirectPath;
    }

    public long getStateTtlSeconds() {
        return stateTtlSeconds;
    }

    public void setStateTtlSeconds(long stateTtlSeconds) {
        this.stateTtlSeconds = stateTtlSeconds;
    }

    public long getTicketTtlSeconds() {
        return ticketTtlSeconds;
    }

    public void setTicketTtlSeconds(long ticketTtlSeconds) {
        this.ticketTtlSeconds = ticketTtlSeconds;
    }
}
