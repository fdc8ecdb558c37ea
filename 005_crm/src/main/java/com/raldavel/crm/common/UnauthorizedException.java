/*
 * Unchecked exception carrying only a message, so throwing it needs no throws clause.
 */
package com.raldavel.crm.common;

public class UnauthorizedException extends RuntimeException {

    public UnauthorizedException(String message) {
        super(message);
    }
}
