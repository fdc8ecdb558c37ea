/*
 * Records an audit entry for every call to a method carrying the Log annotation, whether the call
 * returns or throws. The around advice times the call and notes any thrown error. Its finally
 * block then calls recordOperationLog, which builds a SysLogDTO and passes it to SysLogService.
 * The entry draws on the tenant and user providers, the annotation's type and value, the HTTP
 * request bound to the current thread if there is one, and the JSON form of the arguments. An
 * Exception raised while building or saving the entry is caught and logged, so it does not replace
 * the caller's return value or exception.
 */
package com.garmeria.aspect;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garmeria.common.annotation.Log;
import com.garmeria.dto.SysLogDTO;
import com.garmeria.service.SysLogService;
import com.garmeria.spi.GarmeRiaTenantProvider;
import com.garmeria.spi.GarmeRiaUserProvider;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.multipart.MultipartFile;

/**
 * Order 100 places this advice among other ordered aspects. The property condition registers the
 * bean unless garmeria.log.enabled is set to something other than true, because a missing property
 * counts as enabled.
 */
@Aspect
@Component
@Order(100)
@ConditionalOnProperty(prefix = "garmeria.log", name = "enabled", havingValue = "true", matchIfMissing = true)
public class OperationLogAspect {

    private static final Logger log = LoggerFactory.getLogger(OperationLogAspect.class);

    private final SysLogService sysLogService;
    private final GarmeRiaUserProvider userProvider;
    private final GarmeRiaTenantProvider tenantProvider;
    private final ObjectMapper objectMapper;

    public OperationLogAspect(SysLogService sysLogService,
                              GarmeRiaUserProvider userProvider,
                              GarmeRiaTenantProvider tenantProvider,
                              ObjectMapper objectMapper) {
        this.sysLogService = sysLogService;
        this.userProvider = userProvider;
        this.tenantProvider = tenantProvider;
        this.objectMapper = objectMapper;
    }

    /**
     * The pointcut binds the matched Log annotation to the logAnnotation parameter. The start time
     * is read before proceed, so the measured duration covers the target call.
     */
    @Around("@annotation(logAnnotation)")
    public Object around(ProceedingJoinPoint joinPoint, Log logAnnotation) throws Throwable {
        long start = System.currentTimeMillis();
        // Stays null on a normal return; recordOperationLog turns null into status 1 and any
        // throwable into status 0.
        Throwable error = null;
        try {
            return joinPoint.proceed();
        } catch (Throwable ex) {
            error = ex;
            throw ex;
        } finally {
            // Runs on both the return path and the throw path. The return value is never captured,
            // so only the arguments and the outcome reach the log.
            recordOperationLog(joinPoint, logAnnotation, start, error);
        }
    }

    private void recordOperationLog(ProceedingJoinPoint joinPoint, Log logAnnotation, long start, Throwable error) {
        try {
            HttpServletRequest request = currentRequest();
            SysLogDTO operationLog = new SysLogDTO();
            operationLog.setTenantId(tenantProvider.getCurrentTenantId());
            operationLog.setUserId(userProvider.getCurrentUserId());
            operationLog.setUsername(userProvider.getCurrentUsername());
            operationLog.setLogType("OPERATION");
            // Module and action names are stored trimmed, or as null when blank, while operation
            // joins them into one label through buildOperation.
            operationLog.setModuleName(blankToNull(logAnnotation.type()));
            operationLog.setActionName(blankToNull(logAnnotation.value()));
            operationLog.setOperation(buildOperation(logAnnotation.type(), logAnnotation.value()));
            // Gives, for example, "POST /orders" when a request is bound to the thread, and the
            // short method signature otherwise.
            operationLog.setMethod(buildMethod(request, joinPoint));
            operationLog.setParams(serializeArgs(joinPoint.getArgs()));
            operationLog.setStatus(error == null ? 1 : 0);
            // Outside a servlet request thread there is no request, so the IP is stored as null.
            operationLog.setIp(request != null ? request.getRemoteAddr() : null);
            // Measured here, after the provider lookups and argument serialization above, so those
            // costs are included in the stored duration.
            operationLog.setDuration(System.currentTimeMillis() - start);
            operationLog.setCreatedAt(LocalDateTime.now());
            sysLogService.recordLog(operationLog);
        } catch (Exception ex) {
            // Only the message is logged, not the stack trace, so a failing log store shows up as
            // one warning line per call.
            log.warn("Record operation log failed: {}", ex.getMessage());
        }
    }

    /**
     * Worked cases: type " Order " with value "Create" gives "Order / Create"; a blank type with
     * "Create" gives "Create"; "Order" with a blank value gives "Order"; both blank give a fixed
     * placeholder label.
     */
    private String buildOperation(String moduleName, String actionName) {
        String module = blankToNull(moduleName);
        String action = blankToNull(actionName);
        if (module == null) {
            return action == null ? "未命名操作" : action;
        }
        if (action == null) {
            return module;
        }
        return module + " / " + action;
    }

    private String buildMethod(HttpServletRequest request, ProceedingJoinPoint joinPoint) {
        if (request != null) {
            return request.getMethod() + " " + request.getRequestURI();
        }
        return joinPoint.getSignature().toShortString();
    }

    /**
     * Nulls and servlet request, response and multipart file arguments are skipped, so Jackson
     * never sees those servlet objects or upload contents. One remaining argument is written on
     * its own, giving {...} for a single DTO, while two or more are written as a JSON array.
     * Returns null when nothing is left, and falls back to the list's toString if Jackson fails.
     */
    private String serializeArgs(Object[] args) {
        if (args == null || args.length == 0) {
            return null;
        }
        List<Object> serializableArgs = new ArrayList<>();
        for (Object arg : args) {
            if (arg == null) {
                continue;
            }
            if (arg instanceof HttpServletRequest || arg instanceof HttpServletResponse || arg instanceof MultipartFile) {
                continue;
            }
            serializableArgs.add(arg);
        }
        if (serializableArgs.isEmpty()) {
            return null;
        }
        try {
            return objectMapper.writeValueAsString(serializableArgs.size() == 1 ? serializableArgs.get(0) : serializableArgs);
        } catch (JsonProcessingException ex) {
            return serializableArgs.toString();
        }
    }

    private HttpServletRequest currentRequest() {
        // RequestContextHolder is thread-bound and returns null when no request is active, which
        // this method passes on as a null request.
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        return attributes == null ? null : attributes.getRequest();
    }

    private String blankToNull(String value) {
        if (value == null) {
            return null;
        }
        // Trims as well as nulling, so "  Order  " becomes "Order" and "   " becomes null.
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
