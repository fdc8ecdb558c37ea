package com.raldavel.crm.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * MinIO 配置属性。
 */
@ConfigurationProperties(prefix = "garmeria.app.minio")
public class MinioProperties {
}
