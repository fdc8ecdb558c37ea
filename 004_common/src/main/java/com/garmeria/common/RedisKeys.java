/*
 * Builds the Redis key strings for captchas, login tokens and sessions, cached authorization data,
 * system parameters, dictionaries, platform config and data-scope rules by joining a fixed
 * colon-separated prefix with the given ids. Because string concatenation is used, a null Long or
 * String id becomes the text "null" in the key rather than failing.
 */
package com.garmeria.common;

public final class RedisKeys {
    public static final String CACHE_EMPTY_MARKER = "EMPTY_MARKER";
    public static final String SYS_PARAM_FIELD_VALUE = "value";
    public static final String SYS_PARAM_FIELD_TYPE = "type";

    private RedisKeys() {
    }

    public static String captchaKey(String captchaId) {
        return "captcha:" + captchaId;
    }

    /**
     * Shares the "captcha:" prefix with captchaKey, so a "captcha:*" pattern also matches the
     * attempt counters.
     */
    public static String captchaAttemptsKey(String captchaId) {
        return "captcha:attempts:" + captchaId;
    }

    public static String refreshTokenKey(Long userId, Long tenantId) {
        return "refresh:" + userId + ":" + tenantId;
    }

    public static String accessSessionTokenKey(String sessionId) {
        return "access:session:" + sessionId;
    }

    public static String accessSessionUserKey(String sessionId) {
        return "access:session:user:" + sessionId;
    }

    public static String refreshSessionTokenKey(String sessionId) {
        return "refresh:session:" + sessionId;
    }

    public static String userSessionIndexKey(Long userId, Long tenantId) {
        return "user:sessions:" + userId + ":" + tenantId;
    }

    public static String authVersionKey(Long userId, Long tenantId) {
        return "sys:auth:ver:" + userId + ":" + tenantId;
    }

    /**
     * The auth version is part of the key, so a lookup with a new version misses every entry
     * written under the old one; for user 7, tenant 3 and version 2 the key is
     * "sys:auth:perm:7:3:2".
     */
    public static String authPermKey(Long userId, Long tenantId, long authVersion) {
        return "sys:auth:perm:" + userId + ":" + tenantId + ":" + authVersion;
    }

    public static String authContextKey(Long userId, Long tenantId, long authVersion) {
        return "sys:auth:ctx:" + userId + ":" + tenantId + ":" + authVersion;
    }

    /**
     * This key also starts with "sys:auth:perm:", so a "sys:auth:perm:*" pattern matches these
     * lists as well as authPermKey entries.
     */
    public static String authPermissionListKey(Long userId, Long tenantId, long authVersion) {
        return "sys:auth:perm:list:" + userId + ":" + tenantId + ":" + authVersion;
    }

    public static String permissionAllKey() {
        return "sys:perm:all";
    }

    public static String sysParamKey(String paramKey) {
        return "sys:param:" + paramKey;
    }

    public static String sysDictKey(String typeCode) {
        return "sys:dict:" + typeCode;
    }

    public static String platformConfigKey() {
        return "sys:platform:config";
    }

    public static String dataScopeVersionKey(Long tenantId) {
        return "sys:data:scope:ver:" + tenantId;
    }

    public static String dataScopeRuleKey(Long userId, Long tenantId, long version) {
        return "sys:data:scope:rule:" + userId + ":" + tenantId + ":" + version;
    }
}
