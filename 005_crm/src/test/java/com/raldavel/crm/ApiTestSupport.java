package com.raldavel.crm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garmeria.common.RedisKeys;
import com.garmeria.common.SysParamKeys;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;

/**
 * Starts the whole application against the local PostgreSQL (unis_crm_test) and Redis (database 1),
 * with the outside hosts pointed at the stand-ins of stubs/ (profile stubs, started by stubs/start),
 * and calls it as a client would: JSON in, the ApiResponse body out.
 */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles({"test", "stubs"})
public abstract class ApiTestSupport {

    protected static final String ADMIN = "admin";
    protected static final String ADMIN_PASSWORD = "admin123";

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @Autowired
    protected MockMvc mvc;
    @Autowired
    protected ObjectMapper objectMapper;
    @Autowired
    protected JdbcTemplate jdbcTemplate;
    @Autowired
    protected StringRedisTemplate redis;

    /** Sends a request with an optional bearer token and JSON body; answers the parsed body (HTTP status ignored). */
    protected JsonNode call(HttpMethod method, String url, String token, Object body) throws Exception {
        MockHttpServletRequestBuilder builder = request(method, url);
        if (token != null) {
            builder.header("Authorization", "Bearer " + token);
        }
        if (body != null) {
            builder.contentType(MediaType.APPLICATION_JSON)
                    .content(body instanceof String text ? text : objectMapper.writeValueAsString(body));
        }
        // The status is not checked, so error responses are parsed and returned like successful
        // ones.
        String content = mvc.perform(builder).andReturn().getResponse().getContentAsString();
        // An empty body becomes a null node rather than a parse, so callers can chain path() on
        // the result and get missing values instead of an exception.
        return content.isEmpty() ? objectMapper.nullNode() : objectMapper.readTree(content);
    }

    /** Turns captcha checking off through its sys_param, as an operator would, and clears its cache. */
    protected void disableCaptcha() {
        jdbcTemplate.update("update sys_param set param_value = 'false' where param_key = ?", SysParamKeys.CAPTCHA_ENABLED);
        // The database row is changed first and the Redis key is deleted after it, so the next
        // read fills the cache from the new value and not from a stale cached one.
        redis.delete(RedisKeys.sysParamKey(SysParamKeys.CAPTCHA_ENABLED));
    }

    /** Signs in with captcha checking off and answers the TokenResponse. */
    protected JsonNode login(String username, String password) throws Exception {
        disableCaptcha();
        return call(HttpMethod.POST, "/sys/auth/login", null, Map.of("username", username, "password", password))
                .path("data");
    }

    protected String adminToken() throws Exception {
        // If login fails, path() gives a missing node and asText() answers "", so later calls send
        // "Bearer " with an empty token.
        return login(ADMIN, ADMIN_PASSWORD).path("accessToken").asText();
    }

    /** Creates a tenant as platform admin and signs in as its administrator admin_{code}. */
    protected String tenantAdminToken(String code) throws Exception {
        assertOk(call(HttpMethod.POST, "/sys/api/tenants", adminToken(), Map.of("tenantCode", code, "tenantName", "租户" + code)));
        // This assumes the new tenant's administrator signs in with password 123456.
        return login("admin_" + code, "123456").path("accessToken").asText();
    }

    /** Creates a user of the tenant (display name = username, password pw123456) as its administrator and signs in as it. */
    protected String userToken(String tenantAdmin, String username) throws Exception {
        assertOk(call(HttpMethod.POST, "/sys/api/users", tenantAdmin, Map.of("username", username, "password", "pw123456",
                "displayName", username)));
        return login(username, "pw123456").path("accessToken").asText();
    }

    /** The id of the signed-in user the token belongs to. */
    protected long userId(String token) throws Exception {
        // A missing userId reads as 0.
        return assertOk(call(HttpMethod.GET, "/sys/api/users/me", token, null)).path("userId").asLong();
    }

    /** Asserts code "0" (the response as description) and answers data. */
    protected JsonNode assertOk(JsonNode response) {
        // The whole response is the assertion description, so a failure shows the returned code
        // and message.
        assertThat(response.path("code").asText()).as(response.toString()).isEqualTo("0");
        return response.path("data");
    }

    /** GETs a URL outside the application (a stand-in's, e.g. http://127.0.0.1:18081/__requests) and parses its JSON body. */
    protected JsonNode getJson(String url) throws Exception {
        String body = HTTP.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body();
        return objectMapper.readTree(body);
    }
}
