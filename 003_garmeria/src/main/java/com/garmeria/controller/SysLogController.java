/*
 * Lets clients list log module names, push externally produced business log entries, page through
 * stored logs with many optional filters, and clear the log store, each through SysLogService
 * under /sys/api/logs. Results are wrapped in ApiResponse.ok. Filtering, ingestion rules and what
 * clean removes all live in the service. The controller is created only in a servlet application
 * whose management-endpoints flag is true or unset.
 */
package com.garmeria.controller;

import com.garmeria.common.ApiResponse;
import com.garmeria.common.annotation.Log;
import com.garmeria.dto.OpenLogIngestRequest;
import com.garmeria.dto.OpenLogIngestResponse;
import com.garmeria.dto.PageResult;
import com.garmeria.dto.SysLogDTO;
import com.garmeria.service.SysLogService;

import jakarta.validation.Valid;

import java.time.LocalDate;
import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@ConditionalOnProperty(prefix = "garmeria.web", name = "management-endpoints-enabled", havingValue = "true", matchIfMissing = true)
@RequestMapping("/sys/api/logs")
public class SysLogController {

    private final SysLogService sysLogService;

    public SysLogController(SysLogService sysLogService) {
        this.sysLogService = sysLogService;
    }

    @GetMapping("/modules")
    public ApiResponse<List<String>> modules() {
        return ApiResponse.ok(sysLogService.listModules());
    }

    @PostMapping("/biz")
    public ApiResponse<OpenLogIngestResponse> ingest(@Valid @RequestBody OpenLogIngestRequest request) {
        return ApiResponse.ok(sysLogService.ingestOpenLog(request));
    }

    /**
     * Only current and size have defaults (1 and 10). Every other filter is null when absent, and
     * the service alone decides how each one narrows the result, including how startDate and
     * endDate bound the range.
     */
    @GetMapping
    public ApiResponse<PageResult<List<SysLogDTO>>> list(@RequestParam(defaultValue = "1") Integer current,
                                                         @RequestParam(defaultValue = "10") Integer size,
                                                         @RequestParam(required = false) String username,
                                                         @RequestParam(required = false) String operation,
                                                         @RequestParam(required = false) Integer status,
                                                         @RequestParam(required = false) String logType,
                                                         @RequestParam(required = false) String moduleName,
                                                         @RequestParam(required = false) String sourceSystem,
                                                         @RequestParam(required = false) LocalDate startDate,
                                                         @RequestParam(required = false) LocalDate endDate) {
        return ApiResponse.ok(sysLogService.page(current, size, username, operation, status, logType, moduleName, sourceSystem, startDate, endDate));
    }

    /**
     * Takes no arguments, so the scope of the clean-up is fixed inside the service.
     */
    @DeleteMapping("/clean")
    @Log(value = "清空日志", type = "日志管理")
    public ApiResponse<Boolean> clean() {
        return ApiResponse.ok(sysLogService.clean());
    }
}
