package com.garmeria.service;

import com.garmeria.dto.LoginRequest;
import com.garmeria.dto.TokenResponse;

public interface AuthService {

    TokenResponse login(LoginRequest request, Boolean rememberMe);

    TokenResponse refresh(String refreshToken);

    void logout(Long userId, Long tenantId, String accessToken);

    String createDeviceCode(LoginRequest request, String deviceInfo);

    TokenResponse switchTenant(Long userId, Long tenantId);
}
