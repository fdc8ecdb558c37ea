/*
 * Validates the user id taken from a request header, rejecting a missing id or one that is zero or
 * negative with UnauthorizedException.
 */
package com.raldavel.crm.common;

public final class CurrentUserUtils {

    private static final String UNAUTHORIZED_MESSAGE = "登录已失效，请重新登录";

    private CurrentUserUtils() {
    }

    public static Long requireCurrentUserId(Long headerUserId) {
        if (headerUserId == null || headerUserId <= 0) {
            throw new UnauthorizedException(UNAUTHORIZED_MESSAGE);
        }
        return headerUserId;
    }
}
