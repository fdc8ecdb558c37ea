/*
 * Declares login, token refresh, logout, device-code creation and tenant switching; login, refresh
 * and tenant switching return a TokenResponse.
 */
package com.garmeria.service;

import com.garmeria.dto.LoginRequest;
import com.garmeria.dto.TokenResponse;

public interface AuthService {

    /**
     * captchaEnabled is a boxed Boolean, so callers can pass null.
     */
    TokenResponse login(LoginRequest request, Boolean captchaEnabled);

    TokenResponse refresh(String refreshToken);

    void logout(Long userId, Long tenantId, String sessionId);

    String createDeviceCode(LoginRequest request, String deviceName);

    TokenResponse switchTenant(Long userId, Long tenantId);
}
