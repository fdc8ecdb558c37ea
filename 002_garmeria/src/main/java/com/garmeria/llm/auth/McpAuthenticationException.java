/*
 * Unchecked exception holding only a message, so callers need not declare it.
 */
package com.garmeria.llm.auth;

public class McpAuthenticationException extends RuntimeException {

    public McpAuthenticationException(String message) {
        super(message);
    }
}
