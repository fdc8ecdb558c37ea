/*
 * Works out which data owners a user may see for a resource type within a tenant and returns a
 * DataVisibility. Platform admins get unrestricted access. For everyone else, three sources are
 * gathered into one owner-to-AreaAccess map: the user, the owners in the role data scope (every
 * tenant member when that scope is full access), and the owners granted in
 * sys_user_data_scope_user. Each owner carries either all areas or a set of area codes, and all
 * areas always wins. allowAllAreas sets the flag and clears the codes, while custom grants add
 * codes only while the flag is unset. At the end the map is copied into an owner ID list and
 * OwnerAreaRule records.
 */
package com.raldavel.crm.service;

import com.garmeria.dto.DataScopeRuleDTO;
import com.garmeria.service.AuthScopeService;
import com.garmeria.service.DataScopeService;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * CRM 数据可见范围：本人 + 角色数据范围覆盖的人员 + 用户数据授权（sys_user_data_scope_user）授予的人员。
 * 商机授权可限定业绩归属地（area_scope_type = CUSTOM）。
 */
@Service
public class CrmDataVisibilityService {

    private static final String RESOURCE_OPPORTUNITY = "OPPORTUNITY";
    private static final String AREA_SCOPE_CUSTOM = "CUSTOM";

    private final JdbcTemplate jdbcTemplate;
    private final DataScopeService dataScopeService;
    private final AuthScopeService authScopeService;

    public CrmDataVisibilityService(JdbcTemplate jdbcTemplate,
                                    DataScopeService dataScopeService,
                                    AuthScopeService authScopeService) {
        this.jdbcTemplate = jdbcTemplate;
        this.dataScopeService = dataScopeService;
        this.authScopeService = authScopeService;
    }

    /**
     * 解析用户在租户内对某类资源（OPPORTUNITY/EXPANSION/CUSTOMER/DAILY_REPORT/CHECKIN/WORK/ALL）的可见范围。
     * 平台管理员可见全部；角色数据范围为全部时，可见本租户全部成员的数据。
     */
    public DataVisibility resolveVisibility(Long userId, Long tenantId, String resourceType) {
        // The admin check reads the current security context, not the userId argument, and returns
        // allDataAccess true with empty lists.
        if (authScopeService.isCurrentPlatformAdmin()) {
            return new DataVisibility(true, List.of(), List.of());
        }
        if (userId == null || userId <= 0) {
            return new DataVisibility(false, List.of(), List.of());
        }
        // A LinkedHashMap keeps insertion order, so visibleOwnerUserIds lists the user first, then
        // role owners, then grant owners, each only once.
        Map<Long, AreaAccess> accessByOwner = new LinkedHashMap<>();
        allowAllAreas(accessByOwner, userId);
        // Without a positive tenant only the user's own data is visible; role scope and grants are
        // not consulted.
        if (tenantId != null && tenantId > 0) {
            DataScopeRuleDTO roleScope = dataScopeService.resolveUserScope(userId, tenantId);
            // A null scope or a null creator list adds no owners; full access adds every
            // non-deleted member of the tenant.
            List<Long> roleOwnerIds = roleScope == null ? List.of()
                    : roleScope.isAllAccess() ? selectTenantMemberIds(tenantId)
                    : roleScope.getCreatorUserIds() == null ? List.of() : roleScope.getCreatorUserIds();
            roleOwnerIds.forEach(ownerUserId -> allowAllAreas(accessByOwner, ownerUserId));
            // Grants are applied after the user and role owners are added, so a custom-area grant
            // cannot narrow an owner who already has all areas.
            applyGrants(accessByOwner, userId, tenantId, resourceType);
        }
        List<OwnerAreaRule> rules = accessByOwner.entrySet().stream()
                .map(entry -> new OwnerAreaRule(entry.getKey(), entry.getValue().allAreas,
                        List.copyOf(entry.getValue().areaCodes)))
                .toList();
        return new DataVisibility(false, List.copyOf(accessByOwner.keySet()), rules);
    }

    /**
     * Returns distinct member user IDs whose is_deleted is null or 0.
     */
    private List<Long> selectTenantMemberIds(Long tenantId) {
        return jdbcTemplate.queryForList("""
                select distinct user_id
                from sys_tenant_user
                where tenant_id = ?
                  and coalesce(is_deleted, 0) = 0
                """, Long.class, tenantId);
    }

    private void applyGrants(Map<Long, AreaAccess> accessByOwner, Long userId, Long tenantId, String resourceType) {
        // Matches enabled, non-deleted, unexpired grants for this viewer and tenant whose resource
        // type is the requested one or ALL. A null or empty area_scope_type reads as ALL, null
        // area_codes reads as an empty array, and rows are handled in id order.
        jdbcTemplate.query("""
                select
                  owner_user_id,
                  resource_type,
                  coalesce(nullif(area_scope_type, ''), 'ALL') as area_scope_type,
                  coalesce(area_codes, '{}'::varchar[]) as area_codes
                from sys_user_data_scope_user
                where tenant_id = ?
                  and viewer_user_id = ?
                  and coalesce(is_deleted, 0) = 0
                  and enabled
                  and (expire_at is null or expire_at > now())
                  and resource_type in (?, 'ALL')
                order by id asc
                """, (ResultSet rs) -> {
            // getLong returns 0 for SQL NULL, so a null owner is skipped by the check below.
            Long ownerUserId = rs.getLong("owner_user_id");
            if (ownerUserId <= 0) {
                return;
            }
            // Only a row whose stored resource_type is exactly OPPORTUNITY and whose area scope is
            // CUSTOM (any case) limits areas. A CUSTOM scope on an ALL row still grants all areas.
            boolean customAreas = RESOURCE_OPPORTUNITY.equals(rs.getString("resource_type"))
                    && AREA_SCOPE_CUSTOM.equalsIgnoreCase(rs.getString("area_scope_type"));
            if (!customAreas) {
                allowAllAreas(accessByOwner, ownerUserId);
                return;
            }
            // Several custom grants for the same owner add up: codes {A} and then {B} give {A, B},
            // and the set drops repeats.
            AreaAccess access = accessByOwner.computeIfAbsent(ownerUserId, id -> new AreaAccess());
            if (!access.allAreas) {
                access.areaCodes.addAll(readStringArray(rs, "area_codes"));
            }
        }, tenantId, userId, resourceType);
    }

    /**
     * A null or non-positive owner ID is ignored. Setting the flag and clearing the codes together
     * keeps the rule that an owner with all areas has no codes.
     */
    private void allowAllAreas(Map<Long, AreaAccess> accessByOwner, Long ownerUserId) {
        if (ownerUserId == null || ownerUserId <= 0) {
            return;
        }
        AreaAccess access = accessByOwner.computeIfAbsent(ownerUserId, id -> new AreaAccess());
        access.allAreas = true;
        access.areaCodes.clear();
    }

    /**
     * A null array gives an empty list; null or blank elements are skipped, and the rest are
     * turned into strings with String.valueOf and trimmed.
     */
    private List<String> readStringArray(ResultSet rs, String columnName) throws SQLException {
        Array sqlArray = rs.getArray(columnName);
        if (sqlArray == null) {
            return List.of();
        }
        List<String> result = new ArrayList<>();
        for (Object value : (Object[]) sqlArray.getArray()) {
            if (value != null && !String.valueOf(value).isBlank()) {
                result.add(String.valueOf(value).trim());
            }
        }
        return result;
    }

    /**
     * Mutable per-owner state used only during resolveVisibility; its codes are copied into
     * immutable lists for OwnerAreaRule.
     */
    private static final class AreaAccess {
        private boolean allAreas;
        private final Set<String> areaCodes = new LinkedHashSet<>();
    }

    /**
     * 可见范围：allDataAccess 为 true 时不限；否则为可见的数据归属人及其商机业绩归属地规则。
     */
    public record DataVisibility(boolean allDataAccess,
                                 List<Long> visibleOwnerUserIds,
                                 List<OwnerAreaRule> visibleOwnerAreaRules) {
    }

    /**
     * 某个数据归属人的商机可见规则：allAreas 为 true 时不限业绩归属地，否则仅 areaCodes 内的归属地。
     */
    public record OwnerAreaRule(Long ownerUserId, boolean allAreas, List<String> areaCodes) {
    }
}
