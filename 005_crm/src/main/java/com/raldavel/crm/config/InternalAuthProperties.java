/*
 * Binds the garmeria.app.internal-auth properties: an enabled flag that defaults to true, a shared
 * secret with no default, and an optional header name.
 */
package com.raldavel.crm.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 内部系统调用（如 OMS 回写商机）的共享密钥配置。
 */
@ConfigurationProperties(prefix = "garmeria.app.internal-auth")
public class InternalAuthProperties {

    private static final String DEFAULT_HEADER_NAME = "X-Internal-Secret";

    private boolean enabled = true;
    private String secret;
    private String headerName;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getHeaderName() {
        return headerName;
    }

    public void setHeaderName(String headerName) {
        this.headerName = headerName;
    }

    /**
     * A missing or blank header name falls back to X-Internal-Secret; otherwise the value is
     * trimmed, so "  X-Sig " becomes "X-Sig". getHeaderName still returns the raw value.
     */
    public String resolveHeaderName() {
        return headerName == null || headerName.isBlank() ? DEFAULT_HEADER_NAME : headerName.trim();
    }
}
