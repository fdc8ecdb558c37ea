/*
 * Immutable response envelope for the CRM module. The constructor is private, so success is the
 * only way to build one, and it always sets code "0" and message "success".
 */
package com.raldavel.crm.common;

/**
 * CRM 接口统一响应体：code 为 "0" 表示成功，与 GarmeRia 的 ApiResponse.ok 一致。
 */
public class ApiResponse<T> {

    /**
     * Private here, unlike the public constant in the common ApiResponse, so callers cannot read
     * it.
     */
    private static final String SUCCESS_CODE = "0";

    private final String code;
    private final String message;
    private final T data;

    private ApiResponse(String code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public static <T> ApiResponse<T> success(T data) {
        return new ApiResponse<>(SUCCESS_CODE, "success", data);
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
