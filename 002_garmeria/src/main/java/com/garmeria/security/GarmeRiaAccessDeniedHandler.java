/*
 * Spring Security hook that answers an authenticated but unauthorized request with HTTP 403 and an
 * ApiResponse JSON body instead of the container's default error response.
 */
package com.garmeria.security;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garmeria.common.ApiResponse;
import com.garmeria.common.exception.ErrorCodeEnum;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.web.access.AccessDeniedHandler;

/**
 * 已登录但无权限时返回 403 JSON。
 */
public class GarmeRiaAccessDeniedHandler implements AccessDeniedHandler {

    private final ObjectMapper objectMapper;

    public GarmeRiaAccessDeniedHandler(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public void handle(HttpServletRequest request, HttpServletResponse response,
                       AccessDeniedException accessDeniedException) throws IOException {
        // Status and content type are set before the body is written, because headers cannot
        // change once the output stream has been committed.
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        response.setContentType("application/json;charset=UTF-8");
        // The body carries the FORBIDDEN code and message with null data; the exception's own
        // message is not exposed.
        objectMapper.writeValue(response.getOutputStream(), new ApiResponse<>(ErrorCodeEnum.FORBIDDEN.getCode(),
                ErrorCodeEnum.FORBIDDEN.getMessage(), null));
    }
}
