/*
 * Reads the tenant id from the X-Tenant-Id header of the servlet request bound to this thread,
 * yielding null whenever no usable value exists.
 */
package com.garmeria.security;

import com.garmeria.spi.GarmeRiaTenantProvider;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 从请求头 X-Tenant-Id 读取当前租户（未引入 Spring Security 时使用）。
 */
public class RequestHeaderTenantProvider implements GarmeRiaTenantProvider {

    @Override
    public Long getCurrentTenantId() {
        // Without servlet request attributes bound to the current thread, the tenant is null.
        if (!(RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attributes)) {
            return null;
        }
        String value = attributes.getRequest().getHeader("X-Tenant-Id");
        if (value == null || value.isBlank()) {
            return null;
        }
        // The value is trimmed, so " 42 " gives 42, while a non-numeric or out-of-range value
        // gives null rather than an exception.
        try {
            return Long.valueOf(value.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
