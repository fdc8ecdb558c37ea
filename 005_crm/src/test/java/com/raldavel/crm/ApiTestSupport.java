package com.raldavel.crm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garmeria.common.RedisKeys;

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
        String content = mvc.perform(builder).andReturn().getResponse().getContentAsString();
        return content.isEmpty() ? objectMapper.nullNode() : objectMapper.readTree(content);
    }

    /** Turns captcha checking off through its sys_param, as an operator would, and clears its cache. */
    protected void disableCaptcha() {
        jdbcTemplate.update("update sys_param set param_value = 'false' where param_key = 'security.captcha.enabled'");
        redis.delete(RedisKeys.sysParamKey("security.captcha.enabled"));
    }

    /** Signs in with captcha checking off and answers the TokenResponse. */
    protected JsonNode login(String username, String password) throws Exception {
        disableCaptcha();
        return call(HttpMethod.POST, "/sys/auth/login", null, Map.of("username", username, "password", password))
                .path("data");
    }

    protected String adminToken() throws Exception {
        return login(ADMIN, ADMIN_PASSWORD).path("accessToken").asText();
    }
}
