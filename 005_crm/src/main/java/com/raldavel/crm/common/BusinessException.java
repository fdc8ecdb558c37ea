/*
 * Unchecked exception that carries only a message, so callers need no throws clause.
 */
package com.raldavel.crm.common;

public class BusinessException extends RuntimeException {

    public BusinessException(String message) {
        super(message);
    }
}
