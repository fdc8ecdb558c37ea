/*
 * Works out which creators' records a user may see in a tenant, and checks a record against that
 * rule. Platform admins get full access, and a call without a tenant gets only the user's own
 * records; otherwise the rule is read from Redis under a key that includes the tenant's data-scope
 * version, or built from the user's roles and then cached. Building merges the roles' scope types,
 * gathers organization ids from custom role settings and the user's own department tree, and turns
 * those organizations into member user ids.
 */
package com.garmeria.service.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garmeria.common.RedisKeys;
import com.garmeria.dto.DataScopeRuleDTO;
import com.garmeria.mapper.SysRoleDataScopeOrgMapper;
import com.garmeria.service.DataScopeService;
import com.garmeria.service.DataScopeVersionService;
import com.garmeria.spi.GarmeRiaUserProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 角色数据范围解析：合并用户在租户内各角色的 data_scope_type，得到可见的创建人列表。
 *
 * <p>在 MyBatis 拦截器内被调用，角色/组织查询走 JdbcTemplate（显式租户条件，不经过租户行改写）。</p>
 */
@Service
public class DataScopeServiceImpl implements DataScopeService {

    private static final Logger log = LoggerFactory.getLogger(DataScopeServiceImpl.class);
    /**
     * Cache lifetime of a built rule; a version bump makes older entries unreachable before this
     * expiry.
     */
    private static final Duration TTL = Duration.ofHours(2);
    /**
     * Scope type names as normalizeType returns them after upper-casing; every other value is
     * treated as SELF.
     */
    private static final String ALL = "ALL";
    private static final String SELF = "SELF";
    private static final String DEPT = "DEPT";
    private static final String DEPT_AND_CHILD = "DEPT_AND_CHILD";
    private static final String CUSTOM = "CUSTOM";

    private final JdbcTemplate jdbcTemplate;
    private final SysRoleDataScopeOrgMapper sysRoleDataScopeOrgMapper;
    private final DataScopeVersionService dataScopeVersionService;
    private final GarmeRiaUserProvider userProvider;
    private final StringRedisTemplate redisTemplate;
    private final ObjectMapper objectMapper;

    public DataScopeServiceImpl(JdbcTemplate jdbcTemplate,
                                SysRoleDataScopeOrgMapper sysRoleDataScopeOrgMapper,
                                DataScopeVersionService dataScopeVersionService,
                                GarmeRiaUserProvider userProvider,
                                StringRedisTemplate redisTemplate,
                                ObjectMapper objectMapper) {
        this.jdbcTemplate = jdbcTemplate;
        this.sysRoleDataScopeOrgMapper = sysRoleDataScopeOrgMapper;
        this.dataScopeVersionService = dataScopeVersionService;
        this.userProvider = userProvider;
        this.redisTemplate = redisTemplate;
        this.objectMapper = objectMapper;
    }

    @Override
    public DataScopeRuleDTO resolveCurrentUserScope(Long sourceTenantId) {
        Long userId = userProvider.getCurrentUserId();
        // No current user means no rule at all, which canAccess treats as a denial.
        if (userId == null) {
            return null;
        }
        if (userProvider.isPlatformAdmin()) {
            // 平台管理员不受数据范围限制（与 DataScopeInnerInterceptor 一致）
            DataScopeRuleDTO rule = newRule(userId, sourceTenantId);
            // This all-access rule is returned without touching the cache or the role tables.
            rule.setAllAccess(true);
            return rule;
        }
        return resolveUserScope(userId, sourceTenantId);
    }

    @Override
    public DataScopeRuleDTO resolveUserScope(Long userId, Long sourceTenantId) {
        if (userId == null) {
            return null;
        }
        if (sourceTenantId == null) {
            // Without a tenant no roles can be looked up, so the rule covers only the user's own
            // records and is not cached.
            DataScopeRuleDTO rule = newRule(userId, null);
            rule.setSelfAccess(true);
            rule.setCreatorUserIds(List.of(userId));
            return rule;
        }
        // Reading the tenant version first means an invalidateTenantScope call moves every user of
        // that tenant to a fresh key.
        String key = RedisKeys.dataScopeRuleKey(userId, sourceTenantId, dataScopeVersionService.getVersion(sourceTenantId));
        String cached = redisTemplate.opsForValue().get(key);
        if (cached != null && !cached.isBlank()) {
            try {
                return objectMapper.readValue(cached, DataScopeRuleDTO.class);
            } catch (JsonProcessingException e) {
                // A corrupt entry falls through to a rebuild, which overwrites it below.
                log.warn("数据范围缓存解析失败: key={}", key, e);
            }
        }
        // A serialization failure is only logged; the freshly built rule is still returned.
        DataScopeRuleDTO rule = buildRule(userId, sourceTenantId);
        try {
            redisTemplate.opsForValue().set(key, objectMapper.writeValueAsString(rule), TTL);
        } catch (JsonProcessingException e) {
            log.warn("数据范围缓存写入失败: key={}", key, e);
        }
        return rule;
    }

    @Override
    public List<Long> resolveCreatorUserIds(Long userId, Long sourceTenantId) {
        DataScopeRuleDTO rule = resolveUserScope(userId, sourceTenantId);
        // Never null: a missing rule or list gives an empty list, and a call without a tenant
        // gives just the user's own id.
        return rule == null || rule.getCreatorUserIds() == null ? List.of() : rule.getCreatorUserIds();
    }

    @Override
    public boolean canAccess(DataScopeRuleDTO scope, Long creatorUserId, Long currentUserId) {
        if (scope == null) {
            return false;
        }
        if (scope.isAllAccess()) {
            return true;
        }
        // A user's own records are always visible even if the creator list omits them; a null
        // creator never matches here.
        if (creatorUserId != null && creatorUserId.equals(currentUserId)) {
            return true;
        }
        // Otherwise the creator must be in the rule's list; e.g. creatorUserIds [3, 7] allow
        // creator 7 but not 9.
        return scope.getCreatorUserIds() != null && scope.getCreatorUserIds().contains(creatorUserId);
    }

    private DataScopeRuleDTO buildRule(Long userId, Long tenantId) {
        DataScopeRuleDTO rule = newRule(userId, tenantId);
        // Only roles that are active, not deleted and owned by the tenant count; user-role links
        // with a null tenant are accepted too, and DISTINCT stops a role linked twice from being
        // read twice.
        List<RoleScope> roles = jdbcTemplate.query("""
                        SELECT DISTINCT r.role_id, r.role_code, r.data_scope_type
                        FROM sys_user_role ur
                        JOIN sys_role r ON r.role_id = ur.role_id
                        WHERE ur.user_id = ?
                          AND r.tenant_id = ?
                          AND (ur.tenant_id = ? OR ur.tenant_id IS NULL)
                          AND ur.is_deleted = 0
                          AND r.is_deleted = 0
                          AND r.status = 1
                        """,
                (rs, rowNum) -> new RoleScope(rs.getLong("role_id"),
                        normalizeType(rs.getString("data_scope_type"), rs.getString("role_code"))),
                userId, tenantId, tenantId);

        // Insertion-ordered sets merge duplicates across roles while keeping first-seen order.
        Set<String> types = new LinkedHashSet<>();
        Set<Long> orgIds = new LinkedHashSet<>();
        for (RoleScope role : roles) {
            types.add(role.type());
            if (CUSTOM.equals(role.type())) {
                // Only CUSTOM roles contribute their configured organization ids.
                orgIds.addAll(sysRoleDataScopeOrgMapper.selectOrgIdsByRoleId(role.roleId()));
            }
        }
        if (types.contains(ALL)) {
            // ALL overrides every other type; the org and creator lists stay empty, so readers
            // must go by the allAccess flag.
            rule.setAllAccess(true);
            return rule;
        }
        if (types.contains(DEPT) || types.contains(DEPT_AND_CHILD)) {
            // DEPT and DEPT_AND_CHILD share the user's membership row; a user with no such row or
            // a null org adds nothing.
            Long orgId = findUserOrgId(userId, tenantId);
            if (orgId != null) {
                orgIds.add(orgId);
                if (types.contains(DEPT_AND_CHILD)) {
                    // The recursive result holds the org itself when it is not deleted, plus every
                    // non-deleted descendant.
                    orgIds.addAll(findOrgIdsWithChildren(tenantId, orgId));
                }
            }
        }
        // Removes a null that a mapper or membership row may have supplied, so it never reaches
        // the IN list.
        orgIds.remove(null);

        Set<Long> creatorUserIds = new LinkedHashSet<>(findOrgMemberIds(tenantId, orgIds));
        // SELF adds the user's own id, and so does an empty member set, so the list is never
        // empty; e.g. a user whose only role is DEPT in an org with members 3 and 7 gets [3, 7],
        // but with no membership row gets [userId].
        if (types.contains(SELF) || creatorUserIds.isEmpty()) {
            creatorUserIds.add(userId);
        }
        // allMatch is true on an empty stream, so a user with no active roles gets selfAccess true
        // and creators [userId]; mixing SELF with DEPT gives false.
        rule.setSelfAccess(types.stream().allMatch(SELF::equals));
        rule.setOrgIds(new ArrayList<>(orgIds));
        rule.setCreatorUserIds(new ArrayList<>(creatorUserIds));
        return rule;
    }

    /** 空值时 TENANT_ADMIN 视为 ALL，其余视为 SELF；无法识别的类型按 SELF 处理。 */
    private String normalizeType(String scopeType, String roleCode) {
        // Trimmed and upper-cased with the root locale, so " dept_and_child " becomes
        // DEPT_AND_CHILD; SELF is not in the list below but still maps to SELF.
        String type = scopeType == null ? "" : scopeType.trim().toUpperCase(Locale.ROOT);
        if (type.isEmpty()) {
            return "TENANT_ADMIN".equalsIgnoreCase(roleCode) ? ALL : SELF;
        }
        return List.of(ALL, DEPT, DEPT_AND_CHILD, CUSTOM).contains(type) ? type : SELF;
    }

    private Long findUserOrgId(Long userId, Long tenantId) {
        // When a user has several membership rows in the tenant, the one with the lowest id
        // decides.
        List<Long> orgIds = jdbcTemplate.queryForList("""
                        SELECT org_id FROM sys_tenant_user
                        WHERE tenant_id = ? AND user_id = ? AND is_deleted = 0
                        ORDER BY id ASC LIMIT 1
                        """, Long.class, tenantId, userId);
        return orgIds.isEmpty() ? null : orgIds.get(0);
    }

    private List<Long> findOrgIdsWithChildren(Long tenantId, Long orgId) {
        // UNION discards rows already found, so the recursion stops even if parent links form a
        // cycle; a deleted org ends its branch.
        return jdbcTemplate.queryForList("""
                        WITH RECURSIVE org_tree AS (
                          SELECT id FROM sys_org WHERE tenant_id = ? AND id = ? AND is_deleted = 0
                          UNION
                          SELECT child.id FROM sys_org child
                          JOIN org_tree parent ON child.parent_id = parent.id
                          WHERE child.tenant_id = ? AND child.is_deleted = 0
                        )
                        SELECT id FROM org_tree
                        """, Long.class, tenantId, orgId, tenantId);
    }

    private List<Long> findOrgMemberIds(Long tenantId, Set<Long> orgIds) {
        // An empty set returns early, since IN () is not valid SQL.
        if (orgIds.isEmpty()) {
            return List.of();
        }
        List<Object> args = new ArrayList<>();
        args.add(tenantId);
        args.addAll(orgIds);
        // One placeholder per org id after the tenant parameter; e.g. orgs {10, 12, 15} give IN
        // (?, ?, ?) with args [tenantId, 10, 12, 15]. Null user ids are dropped from the result.
        return jdbcTemplate.queryForList("SELECT DISTINCT user_id FROM sys_tenant_user WHERE tenant_id = ? AND is_deleted = 0 AND org_id IN ("
                        + String.join(", ", Collections.nCopies(orgIds.size(), "?")) + ")",
                Long.class, args.toArray()).stream().filter(Objects::nonNull).toList();
    }

    /**
     * Row view of one role: its id for the CUSTOM org lookup and its normalized scope type.
     */
    private record RoleScope(Long roleId, String type) {
    }

    private DataScopeRuleDTO newRule(Long userId, Long tenantId) {
        // The lists start empty and mutable, so every path returns non-null lists that buildRule
        // can later replace.
        DataScopeRuleDTO rule = new DataScopeRuleDTO();
        rule.setUserId(userId);
        rule.setTenantId(tenantId);
        rule.setOrgIds(new ArrayList<>());
        rule.setCreatorUserIds(new ArrayList<>());
        return rule;
    }
}
