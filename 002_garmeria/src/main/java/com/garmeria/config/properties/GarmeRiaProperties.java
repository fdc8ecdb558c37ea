/*
 * Binds configuration under the garmeria prefix into nested groups. Each group is pre-created with
 * defaults, so an absent section still yields usable values rather than null.
 */
package com.garmeria.config.properties;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * GarmeRia 配置项（前缀 garmeria）。
 */
@Data
@ConfigurationProperties(prefix = "garmeria")
public class GarmeRiaProperties {

    private Tenant tenant = new Tenant();
    private DataScope dataScope = new DataScope();
    private Security security = new Security();
    private App app = new App();

    @Data
    public static class Tenant {
        private boolean enabled = true;
        /**
         * Name of the column used for tenant isolation, which defaults to tenant_id.
         */
        private String column = "tenant_id";
        private List<String> ignoreTables = new ArrayList<>();
    }

    @Data
    public static class DataScope {
        private String defaultOwnerColumn = "create_by";
        private List<String> excludedMappers = new ArrayList<>();
    }

    @Data
    public static class Security {
        private List<String> permitAllUrls = new ArrayList<>();
        private String authHeader = "Authorization";
        /**
         * The default includes the trailing space. JwtAuthenticationFilter matches it
         * case-sensitively with startsWith and strips exactly its length.
         */
        private String tokenPrefix = "Bearer ";
    }

    @Data
    public static class App {
        private Captcha captcha = new Captcha();
        /** 平台资源上传目录，由 /sys/api/static/** 提供访问 */
        private String uploadDir = "./uploads";
    }

    @Data
    public static class Captcha {
        /**
         * Captcha lifetime in seconds; the default of 120 is two minutes.
         */
        private long ttlSeconds = 120;
    }
}
