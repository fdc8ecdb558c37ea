/*
 * Walks one admin session through the auth endpoints. With captcha checking on, it fetches a
 * captcha and sees a login with a wrong code refused. It then signs in with checking off, reads
 * the current user, trades the refresh token for a new access token and logs out. Results are read
 * from the body's code field, so the closing "401" is that code and not the HTTP status.
 */
package com.raldavel.crm;

import com.fasterxml.jackson.databind.JsonNode;
import com.garmeria.common.RedisKeys;
import com.garmeria.common.SysParamKeys;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import static org.assertj.core.api.Assertions.assertThat;

class SignInFlowTest extends ApiTestSupport {

    @Test
    void captchaLoginMeRefreshLogout() throws Exception {
        // Turns captcha checking on, mirroring disableCaptcha; deleting the cached sys_param key
        // makes the next request read the new value from the table.
        jdbcTemplate.update("update sys_param set param_value = 'true' where param_key = ?", SysParamKeys.CAPTCHA_ENABLED);
        redis.delete(RedisKeys.sysParamKey(SysParamKeys.CAPTCHA_ENABLED));

        JsonNode captcha = call(HttpMethod.GET, "/sys/auth/captcha", null, null);
        assertThat(captcha.path("code").asText()).isEqualTo("0");
        String captchaId = captcha.path("data").path("captchaId").asText();
        assertThat(captcha.path("data").path("imageBase64").asText()).startsWith("data:image/png;base64,");
        String wrong = call(HttpMethod.POST, "/sys/auth/login", null, Map.of("username", ADMIN,
                "password", ADMIN_PASSWORD, "captchaId", captchaId, "captchaCode", "????")).path("code").asText();
        // "????" is not the code the server drew, so the login must answer some code other than
        // "0"; login() below switches checking off again before signing in.
        assertThat(wrong).isNotEqualTo("0");

        JsonNode tokens = login(ADMIN, ADMIN_PASSWORD);
        String access = tokens.path("accessToken").asText();
        assertThat(access).isNotEmpty();

        JsonNode me = call(HttpMethod.GET, "/sys/api/users/me", access, null);
        assertThat(me.path("code").asText()).isEqualTo("0");
        assertThat(me.path("data").path("username").asText()).isEqualTo(ADMIN);
        assertThat(me.path("data").has("roleCodes")).isTrue();

        JsonNode refreshed = call(HttpMethod.POST, "/sys/auth/refresh", null,
                Map.of("refreshToken", tokens.path("refreshToken").asText())).path("data");
        String newAccess = refreshed.path("accessToken").asText();
        assertThat(call(HttpMethod.GET, "/sys/api/users/me", newAccess, null).path("code").asText()).isEqualTo("0");

        assertThat(call(HttpMethod.POST, "/sys/auth/logout", newAccess, null).path("code").asText()).isEqualTo("0");
        // The access token that worked after the refresh stops working once it has been used to
        // log out.
        assertThat(call(HttpMethod.GET, "/sys/api/users/me", newAccess, null).path("code").asText()).isEqualTo("401");
    }
}
