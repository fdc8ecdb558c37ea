package com.garmeria.config;

import com.garmeria.config.security.GarmeRiaSecurityAutoConfiguration;
import com.garmeria.config.spi.GarmeRiaSpiAutoConfiguration;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.FilterType;

/**
 * Registers the starter's components (controllers, services, mappers' users, aspect, MCP, exception handler);
 * the auto-configurations under com.garmeria.config are left to AutoConfiguration.imports.
 */
@AutoConfiguration(before = {GarmeRiaSpiAutoConfiguration.class, GarmeRiaMybatisAutoConfiguration.class,
        GarmeRiaSecurityAutoConfiguration.class})
@ComponentScan(basePackages = "com.garmeria",
        excludeFilters = @ComponentScan.Filter(type = FilterType.REGEX, pattern = "com\\.garmeria\\.config\\..*"))
public class GarmeRiaComponentsAutoConfiguration {
}
