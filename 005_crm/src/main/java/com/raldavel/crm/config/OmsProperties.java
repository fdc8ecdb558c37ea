package com.raldavel.crm.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * OMS 配置属性。
 */
@ConfigurationProperties(prefix = "garmeria.app.oms")
public class OmsProperties {
}
