/*
 * Exposes paged search and CRUD for dictionary types over HTTP under /sys/api/dict-types. Each
 * handler delegates straight to SysDictTypeService and wraps the service result in ApiResponse.ok.
 * The controller is registered only in a servlet web application, and only while
 * garmeria.web.management-endpoints-enabled is "true" or absent. Handlers share nothing but the
 * injected service, so no call order is required between them.
 */
package com.garmeria.controller;

import com.garmeria.common.ApiResponse;
import com.garmeria.common.annotation.Log;
import com.garmeria.dto.PageResult;
import com.garmeria.dto.SysDictTypeDTO;
import com.garmeria.service.SysDictTypeService;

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
@RequestMapping("/sys/api/dict-types")
public class DictTypeController {

    /**
     * Injected through the constructor and never reassigned; every handler forwards to it.
     */
    private final SysDictTypeService sysDictTypeService;

    public DictTypeController(SysDictTypeService sysDictTypeService) {
        this.sysDictTypeService = sysDictTypeService;
    }

    /**
     * When current and size are left out of the request they fall back to page 1 with 10 rows;
     * typeCode and typeName arrive as null when absent, and the service's page method decides how
     * a null filter narrows the search.
     */
    @GetMapping
    public ApiResponse<PageResult<List<SysDictTypeDTO>>> list(@RequestParam(defaultValue = "1") Integer current,
                                                              @RequestParam(defaultValue = "10") Integer size,
                                                              @RequestParam(required = false) String typeCode,
                                                              @RequestParam(required = false) String typeName) {
        return ApiResponse.ok(sysDictTypeService.page(current, size, typeCode, typeName));
    }

    @GetMapping("/{id}")
    public ApiResponse<SysDictTypeDTO> get(@PathVariable Long id) {
        return ApiResponse.ok(sysDictTypeService.findById(id));
    }

    @PostMapping
    @Log(value = "新增字典类型", type = "字典管理")
    public ApiResponse<Boolean> create(@RequestBody SysDictTypeDTO dictType) {
        return ApiResponse.ok(sysDictTypeService.create(dictType));
    }

    @PutMapping("/{id}")
    @Log(value = "修改字典类型", type = "字典管理")
    public ApiResponse<Boolean> update(@PathVariable Long id, @RequestBody SysDictTypeDTO dictType) {
        // The path id is written onto the body before the service call, so any id sent inside the
        // JSON is overwritten: a PUT to /5 whose body carries id 9 updates type 5.
        dictType.setDictTypeId(id);
        return ApiResponse.ok(sysDictTypeService.update(dictType));
    }

    @DeleteMapping("/{id}")
    @Log(value = "删除字典类型", type = "字典管理")
    public ApiResponse<Boolean> delete(@PathVariable Long id) {
        return ApiResponse.ok(sysDictTypeService.deleteById(id));
    }
}
