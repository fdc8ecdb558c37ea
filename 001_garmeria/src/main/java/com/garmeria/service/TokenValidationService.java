/*
 * Checks an access token and returns the resulting auth-check response.
 */
package com.garmeria.service;

import com.garmeria.dto.InternalAuthCheckResponse;

public interface TokenValidationService {

    InternalAuthCheckResponse validateAccessToken(String accessToken);
}
