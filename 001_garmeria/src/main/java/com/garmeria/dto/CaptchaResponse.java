package com.garmeria.dto;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Captcha id and its image as a data URI.
 */
@Data
@AllArgsConstructor
public class CaptchaResponse {
    private String captchaId;
    private String imageBase64;
}
