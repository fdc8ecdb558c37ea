/*
 * Exposes REST endpoints under /sys/api/params for paging, listing, reading, creating, updating
 * and deleting system parameters, plus a cached value lookup by key. Each write first goes through
 * SysParamService and touches the service's parameter cache only when that write succeeds. Create
 * and update sync the cache, and delete evicts by key. The bean is registered only in a servlet
 * web application where garmeria.web.management-endpoints-enabled is true or unset.
 */
package com.garmeria.controller;

import com.garmeria.common.ApiResponse;
import com.garmeria.common.annotation.Log;
import com.garmeria.dto.PageResult;
import com.garmeria.dto.SysParamQueryDTO;
import com.garmeria.dto.SysParamVO;
import com.garmeria.service.SysParamService;

import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@ConditionalOnProperty(prefix = "garmeria.web", name = "management-endpoints-enabled", havingValue = "true", matchIfMissing = true)
@RequestMapping("/sys/api/params")
public class SysParamController {

    private final SysParamService sysParamService;

    public SysParamController(SysParamService sysParamService) {
        this.sysParamService = sysParamService;
    }

    @GetMapping("/page")
    public ApiResponse<PageResult<List<SysParamVO>>> page(SysParamQueryDTO query) {
        // SysParamQueryDTO has no @RequestBody, so Spring binds its fields from the query-string
        // parameters of the GET request.
        return ApiResponse.ok(sysParamService.page(query));
    }

    @GetMapping
    public ApiResponse<List<SysParamVO>> list() {
        return ApiResponse.ok(sysParamService.findAll());
    }

    @GetMapping("/{id}")
    public ApiResponse<SysParamVO> get(@PathVariable Long id) {
        return ApiResponse.ok(sysParamService.findById(id));
    }

    @PostMapping
    @Log(value = "新增参数", type = "系统参数")
    public ApiResponse<Boolean> create(@RequestBody SysParamVO param) {
        boolean saved = sysParamService.create(param);
        // The cache is synced only after the save reports true, so a failed insert leaves the
        // cache untouched; the request body object itself is what is passed for caching.
        if (saved) {
            sysParamService.syncParamToCache(param);
        }
        return ApiResponse.ok(saved);
    }

    @PutMapping("/{id}")
    @Log(value = "修改参数", type = "系统参数")
    public ApiResponse<Boolean> update(@PathVariable Long id, @RequestBody SysParamVO param) {
        // The path id overwrites any paramId sent in the body, so both the update and the cache
        // sync target the record named in the URL.
        param.setParamId(id);
        boolean updated = sysParamService.update(param);
        if (updated) {
            sysParamService.syncParamToCache(param);
        }
        return ApiResponse.ok(updated);
    }

    @DeleteMapping("/{id}")
    @Log(value = "删除参数", type = "系统参数")
    public ApiResponse<Boolean> delete(@PathVariable Long id) {
        // The record is read before deletion because its paramKey is needed for cache eviction
        // once the row is gone. If no record exists, param is null and eviction is skipped even if
        // deleteById returns true.
        SysParamVO param = sysParamService.findById(id);
        boolean removed = sysParamService.deleteById(id);
        if (removed && param != null) {
            sysParamService.deleteParamCache(param.getParamKey());
        }
        return ApiResponse.ok(removed);
    }

    @GetMapping("/value")
    public ApiResponse<String> getValue(@RequestParam("key") String key,
                                        @RequestParam(value = "defaultValue", required = false) String defaultValue) {
        // defaultValue is optional and reaches the service as null when it is omitted.
        return ApiResponse.ok(sysParamService.getCachedParamValue(key, defaultValue));
    }
}
