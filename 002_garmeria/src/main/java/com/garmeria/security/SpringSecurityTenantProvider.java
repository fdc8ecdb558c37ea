/*
 * Supplies the tenant id from the LoginUser principal held in the Spring Security context.
 */
package com.garmeria.security;

import com.garmeria.spi.GarmeRiaTenantProvider;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * 从 Spring Security 上下文中的 {@link LoginUser} 读取当前租户。
 */
@Component
public class SpringSecurityTenantProvider implements GarmeRiaTenantProvider {

    @Override
    public Long getCurrentTenantId() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // An anonymous authentication or any other principal type yields null, as does a LoginUser
        // whose tenantId is null.
        if (authentication != null && authentication.getPrincipal() instanceof LoginUser loginUser) {
            return loginUser.getTenantId();
        }
        return null;
    }
}
