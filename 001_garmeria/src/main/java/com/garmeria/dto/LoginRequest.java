/*
 * Sign-in form in which username and password must be non-blank under validation. Captcha, tenant
 * code and device code are optional and may be null.
 */
package com.garmeria.dto;

import jakarta.validation.constraints.NotBlank;
import lombok.Data;

/**
 * Password or device-code sign-in.
 */
@Data
public class LoginRequest {
    @NotBlank
    private String username;
    @NotBlank
    private String password;
    private String captchaId;
    private String captchaCode;
    private String tenantCode;
    private String deviceCode;
}
