package com.raldavel.crm.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 企业微信 配置属性。
 */
@ConfigurationProperties(prefix = "garmeria.app.wecom")
public class WecomProperties {
}
