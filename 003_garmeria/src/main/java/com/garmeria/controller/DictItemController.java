/*
 * Serves dictionary items over REST under /sys/api/dict-items, delegating each call to
 * SysDictItemService and wrapping its result in ApiResponse.ok. Items can be listed in full,
 * filtered by a type code given either as a query parameter or as a path segment, fetched by id,
 * and created, updated or deleted, with the write operations returning the service's Boolean
 * result.
 */
package com.garmeria.controller;

import com.garmeria.common.ApiResponse;
import com.garmeria.common.annotation.Log;
import com.garmeria.dto.SysDictItemDTO;
import com.garmeria.service.SysDictItemService;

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

/**
 * Like the device endpoints, this controller is registered only in a servlet web application while
 * garmeria.web.management-endpoints-enabled is "true" or absent.
 */
@RestController
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@ConditionalOnProperty(prefix = "garmeria.web", name = "management-endpoints-enabled", havingValue = "true", matchIfMissing = true)
@RequestMapping("/sys/api/dict-items")
public class DictItemController {

    private final SysDictItemService sysDictItemService;

    public DictItemController(SysDictItemService sysDictItemService) {
        this.sysDictItemService = sysDictItemService;
    }

    @GetMapping
    public ApiResponse<List<SysDictItemDTO>> list(@RequestParam(required = false) String typeCode) {
        // A missing or empty typeCode skips filtering and calls findAll, so
        // /sys/api/dict-items?typeCode= behaves like /sys/api/dict-items; any non-empty value,
        // even whitespace, goes to getItemsByTypeCode.
        if (typeCode != null && !typeCode.isEmpty()) {
            return ApiResponse.ok(sysDictItemService.getItemsByTypeCode(typeCode));
        }
        return ApiResponse.ok(sysDictItemService.findAll());
    }

    @GetMapping("/{id}")
    public ApiResponse<SysDictItemDTO> get(@PathVariable Long id) {
        return ApiResponse.ok(sysDictItemService.findById(id));
    }

    @PostMapping
    @Log(value = "新增字典项", type = "字典管理")
    public ApiResponse<Boolean> create(@RequestBody SysDictItemDTO dictItem) {
        return ApiResponse.ok(sysDictItemService.create(dictItem));
    }

    @PutMapping("/{id}")
    @Log(value = "修改字典项", type = "字典管理")
    public ApiResponse<Boolean> update(@PathVariable Long id, @RequestBody SysDictItemDTO dictItem) {
        // The id from the path replaces any dictItemId sent in the body, so the URL decides which
        // item is updated.
        dictItem.setDictItemId(id);
        return ApiResponse.ok(sysDictItemService.update(dictItem));
    }

    @DeleteMapping("/{id}")
    @Log(value = "删除字典项", type = "字典管理")
    public ApiResponse<Boolean> delete(@PathVariable Long id) {
        return ApiResponse.ok(sysDictItemService.deleteById(id));
    }

    // 根据Type Code获取字典项列表
    @GetMapping("/type/{typeCode}")
    public ApiResponse<List<SysDictItemDTO>> getByType(@PathVariable String typeCode) {
        return ApiResponse.ok(sysDictItemService.getItemsByTypeCode(typeCode));
    }
}
