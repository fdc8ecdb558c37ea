/*
 * Unchecked exception that takes both its message and its code from one ErrorCodeEnum constant, so
 * the two always match that entry.
 */
package com.garmeria.common.exception;

/**
 * Business rule violation carrying an ErrorCodeEnum code.
 */
public class BusinessException extends RuntimeException {

    private final String code;

    public BusinessException(ErrorCodeEnum errorCode) {
        super(errorCode.getMessage());
        this.code = errorCode.getCode();
    }

    public String getCode() {
        return code;
    }
}
