/*
 * Reads the current user from the X-User-Id and X-Username headers of the servlet request bound to
 * this thread; it never reports a platform admin.
 */
package com.garmeria.security;

import com.garmeria.spi.GarmeRiaUserProvider;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 从请求头 X-User-Id / X-Username 读取当前用户（未引入 Spring Security 时使用）。
 */
public class RequestHeaderUserProvider implements GarmeRiaUserProvider {

    @Override
    public Long getCurrentUserId() {
        String value = header("X-User-Id");
        if (value == null || value.isBlank()) {
            return null;
        }
        // Parsed like the tenant header: trimmed, and null for a blank, non-numeric or
        // out-of-range id.
        try {
            return Long.valueOf(value.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    @Override
    public String getCurrentUsername() {
        // Returned exactly as sent, untrimmed and possibly null.
        return header("X-Username");
    }

    @Override
    public boolean isPlatformAdmin() {
        // Constant false, so headers alone can never grant platform-admin rights.
        return false;
    }

    /**
     * Null when no servlet request is bound to the current thread.
     */
    private String header(String name) {
        if (RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attributes) {
            return attributes.getRequest().getHeader(name);
        }
        return null;
    }
}
