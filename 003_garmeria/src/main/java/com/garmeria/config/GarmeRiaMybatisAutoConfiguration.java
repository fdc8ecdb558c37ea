/*
 * Spring Boot auto-configuration that supplies the MyBatis-Plus interceptor chain and the entity
 * auto-fill handler. Each is created only when the application has not defined its own bean of
 * that type. The chain adds, in order, tenant-line isolation (only when tenant support is enabled
 * in GarmeRiaProperties), the DataScopeInnerInterceptor for per-role row filtering, and
 * pagination. The first two read the current tenant and user through the provider interfaces each
 * time a statement runs. The fill handler stamps tenant, timestamps, status and deletion flag on
 * inserts, and refreshes only the update timestamp on updates.
 */
package com.garmeria.config;

import com.baomidou.mybatisplus.core.handlers.MetaObjectHandler;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.handler.TenantLineHandler;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.TenantLineInnerInterceptor;
import com.garmeria.config.mybatis.DataScopeInnerInterceptor;
import com.garmeria.config.properties.GarmeRiaProperties;
import com.garmeria.security.LoginUser;
import com.garmeria.service.AuthScopeService;
import com.garmeria.service.DataScopeService;
import com.garmeria.spi.GarmeRiaTenantProvider;
import com.garmeria.spi.GarmeRiaUserProvider;

import java.time.LocalDateTime;
import java.util.List;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;

import org.apache.ibatis.reflection.MetaObject;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * MyBatis Plus 自动配置
 */
@AutoConfiguration
@EnableConfigurationProperties(GarmeRiaProperties.class)
@MapperScan(basePackages = "com.garmeria.mapper")
public class GarmeRiaMybatisAutoConfiguration {

    /**
     * Inner interceptors run in the order they are added, so the tenant condition is applied
     * before the data-scope rewrite, with pagination last. The two scope services arrive as
     * ObjectProviders, so this bean can be built when they are absent; the data-scope interceptor
     * looks them up per statement.
     */
    @Bean
    @ConditionalOnMissingBean
    public MybatisPlusInterceptor mybatisPlusInterceptor(GarmeRiaProperties properties,
                                                          GarmeRiaTenantProvider tenantProvider,
                                                          GarmeRiaUserProvider userProvider,
                                                          ObjectProvider<DataScopeService> dataScopeServiceProvider,
                                                          ObjectProvider<AuthScopeService> authScopeServiceProvider) {

        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();

        // 多租户插件（支持行级隔离）
        if (properties.getTenant().isEnabled()) {
            interceptor.addInnerInterceptor(new TenantLineInnerInterceptor(new TenantLineHandler() {
                @Override
                public Expression getTenantId() {
                    // Resolved on every statement, so the tenant follows the current caller rather
                    // than the moment the bean was built. With no tenant, the column is compared
                    // to 0.
                    Long tenantId = tenantProvider.getCurrentTenantId();
                    if (tenantId != null) {
                        return new LongValue(tenantId);
                    }
                    // 未设置租户时返回 0
                    return new LongValue(0L);
                }

                @Override
                public String getTenantIdColumn() {
                    // The column name comes from the tenant settings, so the appended condition
                    // uses whatever column is configured there.
                    return properties.getTenant().getColumn();
                }

                /**
                 * 判断表是否跳过 tenant_id 条件：平台管理员全部跳过，
                 * 其余用户跳过内置平台表和配置的忽略表。
                 */
                @Override
                public boolean ignoreTable(String tableName) {
                    // 平台管理员：所有表查询均忽略租户隔离
                    if (userProvider.isPlatformAdmin()) {
                        return true;
                    }
                    // 内置忽略的平台表
                    List<String> defaultIgnores = List.of(
                            "sys_platform_config",
                            "sys_user",
                            "sys_permission",
                            "sys_role_permission",
                            "sys_role_data_scope_org",
                            "sys_dict_type",
                            "sys_dict_item",
                            "sys_param",
                            "sys_tenant"
                    );
                    // The built-in list is checked against the lowercased table name, so SYS_USER
                    // and sys_user both skip. The configured list below is checked against the
                    // name exactly as the parser supplies it.
                    if (defaultIgnores.contains(tableName.toLowerCase())) {
                        return true;
                    }
                    // 检查用户自定义忽略表列表
                    if (properties.getTenant().getIgnoreTables() != null
                            && properties.getTenant().getIgnoreTables().contains(tableName)) {
                        return true;
                    }
                    // Any other table gets the tenant column condition added to its SQL by
                    // TenantLineInnerInterceptor.
                    return false;
                }
            }));
        }

        // 数据权限拦截器（基于 @DataScope 注解改写 SQL）
        interceptor.addInnerInterceptor(new DataScopeInnerInterceptor(
                dataScopeServiceProvider,
                authScopeServiceProvider,
                userProvider,
                tenantProvider,
                properties
        ));

        // 分页插件
        interceptor.addInnerInterceptor(new PaginationInnerInterceptor());
        return interceptor;
    }

    /**
     * strictInsertFill and strictUpdateFill only set a field that the entity mapping marks for
     * fill and whose current value is null, so values the caller set explicitly are kept.
     */
    @Bean
    @ConditionalOnMissingBean
    public MetaObjectHandler metaObjectHandler() {
        return new MetaObjectHandler() {
            @Override
            public void insertFill(MetaObject metaObject) {
                // 从 SecurityContext 获取租户ID
                Authentication auth = SecurityContextHolder.getContext().getAuthentication();
                // The insert tenant is read straight from the Spring Security principal, not
                // through GarmeRiaTenantProvider. A missing authentication, or a principal that is
                // not a LoginUser, stores 0.
                if (auth != null && auth.getPrincipal() instanceof LoginUser) {
                    LoginUser user = (LoginUser) auth.getPrincipal();
                    strictInsertFill(metaObject, "tenantId", Long.class, user.getTenantId());
                } else {
                    strictInsertFill(metaObject, "tenantId", Long.class, 0L);
                }
                // createdAt and updatedAt each call now() separately, so the two stamps can differ
                // slightly. New rows default to status 1 and isDeleted 0.
                strictInsertFill(metaObject, "createdAt", LocalDateTime::now, LocalDateTime.class);
                strictInsertFill(metaObject, "updatedAt", LocalDateTime::now, LocalDateTime.class);
                strictInsertFill(metaObject, "status", () -> 1, Integer.class);
                strictInsertFill(metaObject, "isDeleted", () -> 0, Integer.class);
            }

            @Override
            public void updateFill(MetaObject metaObject) {
                // Updates refresh only updatedAt; tenant, status and the creation time keep their
                // stored values.
                strictUpdateFill(metaObject, "updatedAt", LocalDateTime::now, LocalDateTime.class);
            }
        };
    }
}
