/*
 * Narrows MyBatis Plus lambda queries to the rows a data-scope rule allows, changing the given
 * wrapper in place and returning it. Both applyCurrentScope overloads resolve the current user's
 * rule through DataScopeService, for the provider's current tenant or a given tenant, and hand it
 * to applyScope. A null rule, a null id list or a list holding no non-null ids makes the query
 * match nothing. An all-access rule leaves the query unchanged, and otherwise an IN condition on
 * the owner column is added.
 */
package com.garmeria.service.support;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import com.garmeria.dto.DataScopeRuleDTO;
import com.garmeria.service.DataScopeService;
import com.garmeria.spi.GarmeRiaTenantProvider;

import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Component;

/**
 * Helper that applies resolved data-scope rules to MyBatis Plus wrappers.
 */
@Component
public class DataScopeQueryHelper {

    // 数据范围 service（必须）
    private final DataScopeService dataScopeService;
    // 租户provider（必须）
    private final GarmeRiaTenantProvider tenantProvider;

    /**
     * 构造方法
     *
     * @param dataScopeService 数据范围服务
     * @param tenantProvider 租户提供者
     */
    public DataScopeQueryHelper(DataScopeService dataScopeService, GarmeRiaTenantProvider tenantProvider) {
        this.dataScopeService = dataScopeService;
        this.tenantProvider = tenantProvider;
    }

    /**
     * 对当前租户应用当前用户的数据范围规则
     *
     * @param queryWrapper 查询条件
     * @param ownerColumn 拥有者字段
     * @param <T> 实体类型
     * @return 应用数据范围后的查询条件
     */
    public <T> LambdaQueryWrapper<T> applyCurrentScope(LambdaQueryWrapper<T> queryWrapper, SFunction<T, ?> ownerColumn) {
        // The tenant id is read from the provider on each call, so the rule follows whichever
        // tenant is current at that moment.
        return applyCurrentScope(queryWrapper, tenantProvider.getCurrentTenantId(), ownerColumn);
    }

    /**
     * 对特定租户应用当前用户的数据范围规则
     *
     * @param queryWrapper 查询条件
     * @param tenantId 租户ID
     * @param ownerColumn 拥有者字段
     * @param <T> 实体类型
     * @return 应用数据范围后的查询条件
     */
    public <T> LambdaQueryWrapper<T> applyCurrentScope(LambdaQueryWrapper<T> queryWrapper,
                                                       Long tenantId,
                                                       SFunction<T, ?> ownerColumn) {
        Objects.requireNonNull(queryWrapper, "queryWrapper must not be null");
        Objects.requireNonNull(ownerColumn, "ownerColumn must not be null");
        // The null checks run before the service call, so a bad argument fails without resolving
        // any rule.
        return applyScope(queryWrapper, dataScopeService.resolveCurrentUserScope(tenantId), ownerColumn);
    }

    /**
     * 应用指定的数据范围规则到查询条件
     *
     * @param queryWrapper 查询条件
     * @param rule 数据范围规则
     * @param ownerColumn 拥有者字段
     * @param <T> 实体类型
     * @return 应用数据范围后的查询条件
     */
    public <T> LambdaQueryWrapper<T> applyScope(LambdaQueryWrapper<T> queryWrapper,
                                                DataScopeRuleDTO rule,
                                                SFunction<T, ?> ownerColumn) {
        Objects.requireNonNull(queryWrapper, "queryWrapper must not be null");
        Objects.requireNonNull(ownerColumn, "ownerColumn must not be null");

        // When no rule is resolved, the raw SQL condition 1 = 0 is false for every row, so access
        // is denied by default.
        if (rule == null) {
            queryWrapper.apply("1 = 0");
            return queryWrapper;
        }
        // All-access skips filtering, and the wrapper comes back without any added condition.
        if (rule.isAllAccess()) {
            return queryWrapper;
        }

        List<Long> creatorUserIds = rule.getCreatorUserIds();
        if (creatorUserIds == null) {
            queryWrapper.apply("1 = 0");
            return queryWrapper;
        }

        // Null ids and duplicates are dropped, so [5, null, 5, 7] becomes [5, 7].
        List<Long> normalizedIds = creatorUserIds.stream()
                .filter(Objects::nonNull)
                .distinct()
                .toList();
        // A list such as [null] ends up empty here and gets the same match-nothing condition.
        if (normalizedIds.isEmpty()) {
            queryWrapper.apply("1 = 0");
            return queryWrapper;
        }

        // Keeps only rows whose owner column is one of the ids, so [5, 7] matches owners 5 and 7.
        queryWrapper.in(ownerColumn, normalizedIds);
        return queryWrapper;
    }

}
