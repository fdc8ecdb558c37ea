/*
 * Carries the refresh token to exchange, which must be non-blank when validated.
 */
package com.garmeria.dto;

import jakarta.validation.constraints.NotBlank;
import lombok.Data;

/**
 * Refresh-token exchange.
 */
@Data
public class RefreshRequest {
    @NotBlank
    private String refreshToken;
}
