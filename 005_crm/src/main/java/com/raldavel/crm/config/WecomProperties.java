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

    public void setApiBaseUrl(String apiBaseUrl) {
        this.apiBaseUrl = apiBaseUrl;
    }
}
