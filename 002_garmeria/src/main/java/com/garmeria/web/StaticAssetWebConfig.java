package com.garmeria.web;

import com.garmeria.config.properties.GarmeRiaProperties;

import java.nio.file.Paths;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 以 /sys/api/static/** 提供 garmeria.app.upload-dir 目录中的上传文件（平台资源）。
 */
@Component
public class StaticAssetWebConfig implements WebMvcConfigurer {

    private final String uploadDir;

    public StaticAssetWebConfig(GarmeRiaProperties properties) {
        this.uploadDir = properties.getApp().getUploadDir();
    }

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        // The directory becomes an absolute, normalized file: URI. A trailing slash is ensured
        // because, without it, relative lookups would resolve against the parent directory instead
        // of inside this one.
        String location = Paths.get(uploadDir).toAbsolutePath().normalize().toUri().toString();
        registry.addResourceHandler("/sys/api/static/**")
                .addResourceLocations(location.endsWith("/") ? location : location + "/");
    }
}
