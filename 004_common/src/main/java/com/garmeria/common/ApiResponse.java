/*
 * Immutable response envelope with code, message and data. ok wraps a payload with code "0" and
 * message "success"; error carries the SYSTEM_ERROR code from ErrorCodeEnum and no data.
 */
package com.garmeria.common;

import com.garmeria.common.exception.ErrorCodeEnum;

/**
 * Unified API response body: code "0" means success, error codes follow ErrorCodeEnum.
 */
public class ApiResponse<T> {

    public static final String SUCCESS_CODE = "0";

    private final String code;
    private final String message;
    private final T data;

    /**
     * Public, so callers that need a code other than success or SYSTEM_ERROR can build the
     * response directly.
     */
    public ApiResponse(String code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public static <T> ApiResponse<T> ok(T data) {
        return new ApiResponse<>(SUCCESS_CODE, "success", data);
    }

    public static <T> ApiResponse<T> error(String message) {
        // Every response from this factory carries the single SYSTEM_ERROR code, whatever message
        // is passed.
        return new ApiResponse<>(ErrorCodeEnum.SYSTEM_ERROR.getCode(), message, null);
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
