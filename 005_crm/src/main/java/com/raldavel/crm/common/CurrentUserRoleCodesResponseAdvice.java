/*
 * Enriches the response of the current-user endpoint with the user's role codes. Spring calls
 * beforeBodyWrite for every controller response. It returns the body untouched unless the request
 * URI is exactly the endpoint path, the body has code "0" and a non-null data object, and data
 * holds a readable userId. In that case the body and its data are copied into ordered maps through
 * the ObjectMapper, role codes are loaded by SQL and added as roleCodes, and the map replaces the
 * original body.
 */
package com.raldavel.crm.common;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.MethodParameter;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

@ControllerAdvice(annotations = Controller.class)
public class CurrentUserRoleCodesResponseAdvice implements ResponseBodyAdvice<Object> {

    private static final String CURRENT_USER_PATH = "/sys/api/users/me";
    /**
     * Only links and roles whose is_deleted is 0 count, and codes come back in ascending role_id
     * order, so the list is stable across calls.
     */
    public static final String USER_ROLE_CODES_SQL = """
            select r.role_code
            from sys_user_role ur
            join sys_role r on r.role_id = ur.role_id
            where ur.user_id = ?
              and ur.is_deleted = 0
              and r.is_deleted = 0
            order by r.role_id asc
            """;

    private final JdbcTemplate jdbcTemplate;
    private final ObjectMapper objectMapper;

    public CurrentUserRoleCodesResponseAdvice(JdbcTemplate jdbcTemplate, ObjectMapper objectMapper) {
        this.jdbcTemplate = jdbcTemplate;
        this.objectMapper = objectMapper;
    }

    @Override
    public boolean supports(MethodParameter returnType,
                            Class<? extends HttpMessageConverter<?>> converterType) {
        // Accepting every return type and converter keeps all filtering in beforeBodyWrite, where
        // the request URI is available.
        return true;
    }

    @Override
    public Object beforeBodyWrite(Object body,
                                  MethodParameter returnType,
                                  MediaType selectedContentType,
                                  Class<? extends HttpMessageConverter<?>> selectedConverterType,
                                  ServerHttpRequest request,
                                  ServerHttpResponse response) {
        if (!isCurrentUserRequest(request) || body == null) {
            return body;
        }
        // Converting to LinkedHashMap keeps field order and lets roleCodes be added without
        // knowing the body's class.
        Map<String, Object> responseBody = objectMapper.convertValue(body, new TypeReference<LinkedHashMap<String, Object>>() {
        });
        // Comparing string forms accepts both a numeric 0 and the string "0" as success.
        if (!"0".equals(String.valueOf(responseBody.get("code")))) {
            return body;
        }
        Object dataValue = responseBody.get("data");
        if (dataValue == null) {
            return body;
        }
        Map<String, Object> data = objectMapper.convertValue(dataValue, new TypeReference<LinkedHashMap<String, Object>>() {
        });
        Long userId = parseUserId(data.get("userId"));
        if (userId == null) {
            return body;
        }
        List<String> roleCodes = jdbcTemplate.queryForList(USER_ROLE_CODES_SQL, String.class, userId);
        data.put("roleCodes", roleCodes == null ? List.of() : roleCodes);
        responseBody.put("data", data);
        return responseBody;
    }

    private boolean isCurrentUserRequest(ServerHttpRequest request) {
        if (request instanceof ServletServerHttpRequest servletRequest) {
            // This is an exact match, and getRequestURI excludes the query string, so
            // "/sys/api/users/me?x=1" still matches while "/sys/api/users/me/" does not.
            return CURRENT_USER_PATH.equals(servletRequest.getServletRequest().getRequestURI());
        }
        return false;
    }

    /**
     * Accepts a number or a numeric string, so " 42 " gives 42; anything else gives null, which
     * leaves the body unchanged.
     */
    private Long parseUserId(Object value) {
        if (value instanceof Number number) {
            return number.longValue();
        }
        if (value instanceof String text) {
            try {
                return Long.parseLong(text.trim());
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }
}
