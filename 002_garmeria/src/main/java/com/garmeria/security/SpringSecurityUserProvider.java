/*
 * Supplies the user id, username and platform-admin flag from the LoginUser principal; each method
 * looks the principal up afresh through currentLoginUser, so results follow whatever security
 * context is bound to the calling thread.
 */
package com.garmeria.security;

import com.garmeria.spi.GarmeRiaUserProvider;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * 从 Spring Security 上下文中的 {@link LoginUser} 读取当前用户。
 */
@Component
public class SpringSecurityUserProvider implements GarmeRiaUserProvider {

    @Override
    public Long getCurrentUserId() {
        LoginUser loginUser = currentLoginUser();
        return loginUser != null ? loginUser.getUserId() : null;
    }

    @Override
    public String getCurrentUsername() {
        LoginUser loginUser = currentLoginUser();
        return loginUser != null ? loginUser.getUsername() : null;
    }

    @Override
    public boolean isPlatformAdmin() {
        LoginUser loginUser = currentLoginUser();
        // No LoginUser means no admin, so anonymous calls are never treated as platform admins.
        return loginUser != null && loginUser.isPlatformAdmin();
    }

    /**
     * Null when there is no authentication or its principal is not a LoginUser.
     */
    private LoginUser currentLoginUser() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication != null && authentication.getPrincipal() instanceof LoginUser loginUser) {
            return loginUser;
        }
        return null;
    }
}
