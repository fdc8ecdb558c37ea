/*
 * Credentials for requesting a device code. Username and password must be non-blank when
 * validated, while the captcha fields and device name are optional.
 */
package com.garmeria.dto;

import jakarta.validation.constraints.NotBlank;
import lombok.Data;

/**
 * Request for a device code.
 */
@Data
public class DeviceCodeRequest {
    @NotBlank
    private String username;
    @NotBlank
    private String password;
    private String captchaId;
    private String captchaCode;
    private String deviceName;
}
