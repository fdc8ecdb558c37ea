/*
 * Publishes the platform configuration through two read routes, and lets callers replace the
 * configuration or upload an asset file, all backed by SysPlatformConfigService. The open and
 * admin GET handlers call the same getConfig method and return the same PlatformConfigVO; they
 * differ only in the @PreAuthorize check on the admin handler. Registration requires a servlet
 * application and the management-endpoints flag set to true or missing.
 */
package com.garmeria.controller;

import com.garmeria.common.ApiResponse;
import com.garmeria.common.annotation.Log;
import com.garmeria.dto.PlatformConfigVO;
import com.garmeria.dto.SysPlatformConfigDTO;
import com.garmeria.service.SysPlatformConfigService;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@ConditionalOnProperty(prefix = "garmeria.web", name = "management-endpoints-enabled", havingValue = "true", matchIfMissing = true)
@RequestMapping("/sys/api")
public class PlatformConfigController {

    private final SysPlatformConfigService platformConfigService;

    public PlatformConfigController(SysPlatformConfigService platformConfigService) {
        this.platformConfigService = platformConfigService;
    }

    /**
     * No method-level check sits on this handler, so the surrounding security setup decides
     * whether anonymous callers reach it.
     */
    @GetMapping("/open/platform/config")
    public ApiResponse<PlatformConfigVO> getOpenConfig() {
        return ApiResponse.ok(platformConfigService.getConfig());
    }

    /**
     * The isAuthenticated() expression rejects anonymous callers before getConfig runs, provided
     * method security is enabled.
     */
    @GetMapping("/admin/platform/config")
    @PreAuthorize("isAuthenticated()")
    public ApiResponse<PlatformConfigVO> getAdminConfig() {
        return ApiResponse.ok(platformConfigService.getConfig());
    }

    @PutMapping("/admin/platform/config")
    @Log(value = "修改平台配置", type = "平台配置")
    public ApiResponse<Boolean> updateConfig(@RequestBody SysPlatformConfigDTO config) {
        return ApiResponse.ok(platformConfigService.update(config));
    }

    /**
     * Expects a multipart part named file; the returned string is whatever uploadAsset produces
     * for the stored asset.
     */
    @PostMapping("/admin/platform/config/upload")
    @Log(value = "上传平台资源", type = "平台配置")
    public ApiResponse<String> upload(@RequestParam("file") MultipartFile file) {
        return ApiResponse.ok(platformConfigService.uploadAsset(file));
    }

}
