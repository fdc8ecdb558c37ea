/*
 * Exposes device records over REST under /sys/api/devices, passing each request straight to
 * DeviceService and wrapping whatever it returns in ApiResponse.ok. The controller keeps no state
 * beyond the injected service; reads return DTOs, while create, update and delete return the
 * service's Boolean result.
 */
package com.garmeria.controller;

import com.garmeria.common.ApiResponse;
import com.garmeria.common.annotation.Log;
import com.garmeria.dto.DeviceDTO;
import com.garmeria.service.DeviceService;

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
import org.springframework.web.bind.annotation.RestController;

/**
 * Spring registers this controller only in a servlet web application and only when
 * garmeria.web.management-endpoints-enabled is "true" or unset, so setting it to false removes all
 * five endpoints.
 */
@RestController
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@ConditionalOnProperty(prefix = "garmeria.web", name = "management-endpoints-enabled", havingValue = "true", matchIfMissing = true)
@RequestMapping("/sys/api/devices")
public class DeviceController {

    private final DeviceService deviceService;

    public DeviceController(DeviceService deviceService) {
        this.deviceService = deviceService;
    }

    @GetMapping
    public ApiResponse<List<DeviceDTO>> list() {
        return ApiResponse.ok(deviceService.findAll());
    }

    @GetMapping("/{id}")
    public ApiResponse<DeviceDTO> get(@PathVariable Long id) {
        return ApiResponse.ok(deviceService.findById(id));
    }

    @PostMapping
    @Log(value = "新增设备", type = "设备管理")
    public ApiResponse<Boolean> create(@RequestBody DeviceDTO device) {
        return ApiResponse.ok(deviceService.create(device));
    }

    @PutMapping("/{id}")
    @Log(value = "修改设备", type = "设备管理")
    public ApiResponse<Boolean> update(@PathVariable Long id, @RequestBody DeviceDTO device) {
        // The path id overwrites any deviceId in the body, so PUT /sys/api/devices/7 updates
        // device 7 even if the body names another id.
        device.setDeviceId(id);
        return ApiResponse.ok(deviceService.update(device));
    }

    @DeleteMapping("/{id}")
    @Log(value = "删除设备", type = "设备管理")
    public ApiResponse<Boolean> delete(@PathVariable Long id) {
        return ApiResponse.ok(deviceService.deleteById(id));
    }
}
