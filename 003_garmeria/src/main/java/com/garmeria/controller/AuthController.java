package com.garmeria.controller;

import com.garmeria.auth.JwtTokenProvider;
import com.garmeria.common.ApiResponse;
import com.garmeria.common.RedisKeys;
import com.garmeria.common.SysParamKeys;
import com.garmeria.config.properties.GarmeRiaProperties;
import com.garmeria.dto.CaptchaResponse;
import com.garmeria.dto.DeviceCodeRequest;
import com.garmeria.dto.LoginRequest;
import com.garmeria.dto.RefreshRequest;
import com.garmeria.dto.TokenResponse;
import com.garmeria.service.AuthService;
import com.garmeria.service.SysParamService;
import com.wf.captcha.SpecCaptcha;

import io.jsonwebtoken.Claims;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import java.time.Duration;
import java.util.UUID;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@ConditionalOnProperty(prefix = "garmeria.web", name = "auth-endpoints-enabled", havingValue = "true", matchIfMissing = true)
@RequestMapping("/sys/auth")
public class AuthController {

    private final AuthService authService;
    private final StringRedisTemplate stringRedisTemplate;
    private final JwtTokenProvider jwtTokenProvider;
    private final SysParamService sysParamService;
    private final GarmeRiaProperties properties;

    public AuthController(AuthService authService, StringRedisTemplate stringRedisTemplate,
                          JwtTokenProvider jwtTokenProvider, SysParamService sysParamService,
                          GarmeRiaProperties properties) {
        this.authService = authService;
        this.stringRedisTemplate = stringRedisTemplate;
        this.jwtTokenProvider = jwtTokenProvider;
        this.sysParamService = sysParamService;
        this.properties = properties;
    }

    @GetMapping("/captcha")
    public ApiResponse<CaptchaResponse> captcha() {
        // A disabled captcha comes back as an error response rather than an exception, and no
        // captcha id is issued.
        if (!isCaptchaEnabled()) {
            return ApiResponse.error("Captcha disabled");
        }
        // A 130×48 image with 4 characters; the text stays server-side in Redis and only the
        // Base64 image goes to the client.
        SpecCaptcha captcha = new SpecCaptcha(130, 48, 4);
        String code = captcha.text();
        String imageBase64 = captcha.toBase64();
        // A random UUID with its hyphens removed (32 hex characters) becomes the Redis key suffix,
        // so concurrent captchas get separate entries.
        String captchaId = UUID.randomUUID().toString().replace("-", "");
        // The entry expires after the configured TTL, e.g. 120 seconds, after which the id no
        // longer resolves to a code.
        stringRedisTemplate.opsForValue().set(
                RedisKeys.captchaKey(captchaId),
                code,
                Duration.ofSeconds(properties.getApp().getCaptcha().getTtlSeconds())
        );
        return ApiResponse.ok(new CaptchaResponse(captchaId, imageBase64));
    }

    @PostMapping("/device-code")
    public ApiResponse<String> deviceCode(@Valid @RequestBody DeviceCodeRequest request) {
        // Reshapes the request into a LoginRequest, so AuthService receives the same credential
        // and captcha fields as for login, with the device name passed separately.
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.setUsername(request.getUsername());
        loginRequest.setPassword(request.getPassword());
        loginRequest.setCaptchaId(request.getCaptchaId());
        loginRequest.setCaptchaCode(request.getCaptchaCode());
        String deviceCode = authService.createDeviceCode(loginRequest, request.getDeviceName());
        return ApiResponse.ok(deviceCode);
    }

    @PostMapping("/login")
    public ApiResponse<TokenResponse> login(@Valid @RequestBody LoginRequest request) {
        return ApiResponse.ok(authService.login(request, true));
    }

    @PostMapping("/refresh")
    public ApiResponse<TokenResponse> refresh(@Valid @RequestBody RefreshRequest request) {
        return ApiResponse.ok(authService.refresh(request.getRefreshToken()));
    }

    @PostMapping("/switch-tenant")
    public ApiResponse<TokenResponse> switchTenant(@RequestParam Long tenantId, HttpServletRequest request) {
        // The auth header must be present, because extractToken calls replace on it; the userId
        // for the switch comes from the caller's current token.
        String token = extractToken(request.getHeader(properties.getSecurity().getAuthHeader()));
        Claims claims = jwtTokenProvider.parseToken(token);
        Long userId = claims.get("userId", Long.class);
        return ApiResponse.ok(authService.switchTenant(userId, tenantId));
    }

    @PostMapping("/logout")
    public ApiResponse<Void> logout(HttpServletRequest request) {
        // User, tenant and session ids are all read from the presented token's claims, not from
        // the request body.
        String token = extractToken(request.getHeader(properties.getSecurity().getAuthHeader()));
        Claims claims = jwtTokenProvider.parseToken(token);
        Long userId = claims.get("userId", Long.class);
        Long tenantId = claims.get("tenantId", Long.class);
        String sessionId = claims.get("sessionId", String.class);
        authService.logout(userId, tenantId, sessionId);
        return ApiResponse.ok(null);
    }

    private boolean isCaptchaEnabled() {
        // A missing parameter defaults to enabled; parseBoolean ignores case and treats anything
        // but true as false, e.g. "yes" disables the captcha.
        String value = sysParamService.getCachedParamValue(SysParamKeys.CAPTCHA_ENABLED, "true");
        return Boolean.parseBoolean(value);
    }

    private String extractToken(String authorization) {
        // replace strips every occurrence of the prefix, not just a leading one; with prefix
        // "Bearer " the header "Bearer abc" yields "abc".
        String tokenPrefix = properties.getSecurity().getTokenPrefix();
        return authorization.replace(tokenPrefix, "");
    }
}
