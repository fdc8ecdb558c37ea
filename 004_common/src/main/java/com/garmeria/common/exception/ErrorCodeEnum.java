/*
 * Pairs each error kind with a string code and a default user-facing message. The codes follow
 * HTTP status numbers, except BUSINESS_ERROR, which uses "1000".
 */
package com.garmeria.common.exception;

public enum ErrorCodeEnum {
    SUCCESS("200", "操作成功"),
    SYSTEM_ERROR("500", "系统异常"),
    BAD_REQUEST("400", "参数错误"),
    UNAUTHORIZED("401", "未授权"),
    FORBIDDEN("403", "无权限访问"),
    NOT_FOUND("404", "资源不存在"),
    BUSINESS_ERROR("1000", "业务异常");

    private final String code;
    private final String message;

    ErrorCodeEnum(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
