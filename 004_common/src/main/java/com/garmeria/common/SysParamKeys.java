/*
 * Holds the dotted key strings for captcha, access and refresh token lifetime, and multi-login
 * security settings; the class only carries constants and cannot be instantiated.
 */
package com.garmeria.common;

public final class SysParamKeys {
    public static final String CAPTCHA_ENABLED = "security.captcha.enabled";
    public static final String TOKEN_ACCESS_TTL_MINUTES = "security.token.access_ttl_minutes";
    public static final String TOKEN_REFRESH_TTL_DAYS = "security.token.refresh_ttl_days";
    public static final String TOKEN_MULTI_LOGIN_ENABLED = "security.token.multi_login_enabled";

    private SysParamKeys() {
    }
}
