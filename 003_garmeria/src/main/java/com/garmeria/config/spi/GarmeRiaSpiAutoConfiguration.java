package com.garmeria.config.spi;

import com.garmeria.security.RequestHeaderTenantProvider;
import com.garmeria.security.RequestHeaderUserProvider;
import com.garmeria.security.SpringSecurityTenantProvider;
import com.garmeria.security.SpringSecurityUserProvider;
import com.garmeria.spi.GarmeRiaTenantProvider;
import com.garmeria.spi.GarmeRiaUserProvider;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

@Configuration
public class GarmeRiaSpiAutoConfiguration {

    /**
     * 默认租户提供者（未使用 Spring Security 时生效）。
     *
     * 仅在类路径中不存在 {@code org.springframework.security.core.context.SecurityContextHolder}
     * 且用户未自定义 {@link GarmeRiaTenantProvider} Bean 时生效。
     */
    @Bean
    @ConditionalOnMissingClass("org.springframework.security.core.context.SecurityContextHolder")
    @ConditionalOnMissingBean
    public GarmeRiaTenantProvider defaultTenantProvider() {
        return new RequestHeaderTenantProvider();
    }

    /**
     * 默认密码编码器（BCrypt）。
     *
     * 当用户未自定义 {@link PasswordEncoder} Bean 时生效。
     * 用户可在自己的配置类中覆盖以使用其他编码器。
     */
    @Bean
    @ConditionalOnMissingBean
    public PasswordEncoder passwordEncoder() {
        return new BCryptPasswordEncoder();
    }

    /**
     * 默认用户提供者（未使用 Spring Security 时生效）。
     *
     * 仅在类路径中不存在 {@code org.springframework.security.core.context.SecurityContextHolder}
     * 且用户未自定义 {@link GarmeRiaUserProvider} Bean 时生效。
     */
    @Bean
    @ConditionalOnMissingClass("org.springframework.security.core.context.SecurityContextHolder")
    @ConditionalOnMissingBean
    public GarmeRiaUserProvider defaultUserProvider() {
        return new RequestHeaderUserProvider();
    }

    /**
     * Spring Security 租户提供者（当类路径存在 Spring Security 时生效）。
     *
     * <p>生效条件：
     * <ul>
     *   <li>类路径存在 {@code SecurityContextHolder}</li>
     *   <li>用户未自定义 {@link GarmeRiaTenantProvider} Bean</li>
     * </ul>
     */
    @Bean
    @ConditionalOnClass(SecurityContextHolder.class)
    @ConditionalOnMissingBean(GarmeRiaTenantProvider.class)
    public GarmeRiaTenantProvider springSecurityTenantProvider() {
        return new SpringSecurityTenantProvider();
    }

    /**
     * Spring Security 用户提供者（当类路径存在 Spring Security 时生效）。
     *
     * <p>生效条件：
     * <ul>
     *   <li>类路径存在 {@code SecurityContextHolder}</li>
     *   <li>用户未自定义 {@link GarmeRiaUserProvider} Bean</li>
     * </ul>
     */
    @Bean
    @ConditionalOnClass(SecurityContextHolder.class)
    @ConditionalOnMissingBean(GarmeRiaUserProvider.class)
    public GarmeRiaUserProvider springSecurityUserProvider() {
        return new SpringSecurityUserProvider();
    }
}
