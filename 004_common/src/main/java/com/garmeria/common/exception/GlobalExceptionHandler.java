/*
 * Turns exceptions thrown from controllers into ApiResponse bodies that carry a code and a
 * message, and logs each one. Spring picks the handler whose exception type is closest, so
 * IllegalArgumentException reaches its own method rather than the RuntimeException one, and
 * Exception takes whatever is left.
 */
package com.garmeria.common.exception;

import com.garmeria.common.ApiResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice
public class GlobalExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    @ExceptionHandler(BusinessException.class)
    public ApiResponse<Void> handleBusinessException(BusinessException ex) {
        log.warn("Business error: [{}] {}", ex.getCode(), ex.getMessage(), ex);
        // The code comes from the exception itself, not from the enum. Only the message falls
        // back: a blank message becomes the BUSINESS_ERROR text.
        return new ApiResponse<>(ex.getCode(), safeMessage(ex.getMessage(), ErrorCodeEnum.BUSINESS_ERROR.getMessage()), null);
    }

    @ExceptionHandler(IllegalArgumentException.class)
    public ApiResponse<Void> handleIllegalArgument(IllegalArgumentException ex) {
        log.warn("Illegal argument: {}", ex.getMessage(), ex);
        return new ApiResponse<>(ErrorCodeEnum.BAD_REQUEST.getCode(), safeMessage(ex.getMessage(), ErrorCodeEnum.BAD_REQUEST.getMessage()), null);
    }

    @ExceptionHandler(MethodArgumentNotValidException.class)
    public ApiResponse<Void> handleValidation(MethodArgumentNotValidException ex) {
        FieldError fieldError = ex.getBindingResult().getFieldError();
        // Only the first field error is reported, as the field name followed by its message, for
        // example "username must not be blank". With no field error, safeMessage supplies the
        // default bad-request text.
        String message = fieldError == null ? null : fieldError.getField() + " " + fieldError.getDefaultMessage();
        log.warn("Validation failed: {}", message);
        return new ApiResponse<>(ErrorCodeEnum.BAD_REQUEST.getCode(), safeMessage(message, ErrorCodeEnum.BAD_REQUEST.getMessage()), null);
    }

    @ExceptionHandler(AccessDeniedException.class)
    public ApiResponse<Void> handleAccessDenied(AccessDeniedException ex) {
        log.warn("Access denied: {}", ex.getMessage(), ex);
        // The exception's own message is only logged. The client always gets the fixed FORBIDDEN
        // text.
        return new ApiResponse<>(ErrorCodeEnum.FORBIDDEN.getCode(), ErrorCodeEnum.FORBIDDEN.getMessage(), null);
    }

    @ExceptionHandler(RuntimeException.class)
    public ApiResponse<Void> handleRuntimeException(RuntimeException ex) {
        String traceId = MDC.get("traceId");
        log.error("Runtime exception, traceId: {}", traceId, ex);
        // The raw message is returned without passing through safeMessage, so it can be null. The
        // traceId is written only to the log, not to the response.
        return new ApiResponse<>(ErrorCodeEnum.SYSTEM_ERROR.getCode(), ex.getMessage(), null);
    }

    @ExceptionHandler(Exception.class)
    public ApiResponse<Void> handleGeneric(Exception ex) {
        String traceId = MDC.get("traceId");
        log.error("Unhandled exception, traceId: {}", traceId, ex);
        return new ApiResponse<>(ErrorCodeEnum.SYSTEM_ERROR.getCode(), ex.getMessage(), null);
    }

    private String safeMessage(String message, String fallback) {
        return hasText(message) ? message : fallback;
    }

    /**
     * Whitespace-only strings count as empty, so "  " also falls back.
     */
    private boolean hasText(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
