/*
 * Spring Security hook that answers unauthenticated access with HTTP 401 and an ApiResponse JSON
 * body, using a failure reason left in a request attribute by an earlier filter as the message
 * when one is present.
 */
package com.garmeria.security;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garmeria.common.ApiResponse;
import com.garmeria.common.exception.ErrorCodeEnum;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;

/**
 * 未登录访问受保护资源时返回 401 JSON；令牌校验失败的原因由 JwtAuthenticationFilter 放在请求属性中。
 */
public class GarmeRiaAuthenticationEntryPoint implements AuthenticationEntryPoint {

    /**
     * Qualified with this class name so the key cannot clash with other request attributes;
     * whoever sets it must do so before the entry point runs.
     */
    public static final String AUTH_ERROR_ATTRIBUTE = GarmeRiaAuthenticationEntryPoint.class.getName() + ".authError";

    private final ObjectMapper objectMapper;

    public GarmeRiaAuthenticationEntryPoint(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public void commence(HttpServletRequest request, HttpServletResponse response,
                         AuthenticationException authException) throws IOException {
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        response.setContentType("application/json;charset=UTF-8");
        // The stored reason, converted with toString, replaces the default UNAUTHORIZED message;
        // the code stays UNAUTHORIZED either way, and authException's own message is never used.
        Object authError = request.getAttribute(AUTH_ERROR_ATTRIBUTE);
        objectMapper.writeValue(response.getOutputStream(), new ApiResponse<>(ErrorCodeEnum.UNAUTHORIZED.getCode(),
                authError != null ? authError.toString() : ErrorCodeEnum.UNAUTHORIZED.getMessage(), null));
    }
}
