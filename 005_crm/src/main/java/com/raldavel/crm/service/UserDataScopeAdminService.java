/*
 * Administers per-user data-visibility grants stored in sys_user_data_scope_user: which owners'
 * records a viewer may see for each resource type, optionally narrowed to selected ownership areas
 * for opportunities. Every public method resolves the tenant from the security context or the
 * request and checks a view or update permission through PermissionService, then reads or writes
 * through JdbcTemplate. Saving replaces a viewer's active grants per resource type inside one
 * transaction: it soft-deletes them, then inserts one row per normalized owner rule. getAssignment
 * folds a viewer's stored grants back into the same assignment shape that saveAssignment accepts.
 */
package com.raldavel.crm.service;

import com.raldavel.crm.common.BusinessException;
import com.raldavel.crm.common.UnauthorizedException;
import com.raldavel.crm.dto.datascope.UserDataScopeAssignmentDTO;
import com.raldavel.crm.dto.datascope.UserDataScopeGrantDTO;
import com.raldavel.crm.dto.datascope.UserDataScopeOwnerRuleDTO;
import com.raldavel.crm.dto.datascope.UserDataScopeUserDTO;
import com.raldavel.crm.dto.opportunity.OpportunityDictOptionDTO;
import com.garmeria.security.PermissionService;
import com.garmeria.security.SpringSecurityTenantProvider;
import com.garmeria.security.SpringSecurityUserProvider;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Spring service bean whose only state is the injected collaborators, so nothing is kept between
 * requests.
 */
@Service
public class UserDataScopeAdminService {

    /**
     * The view code gates every read method; the update code gates saving and deleting.
     */
    private static final String VIEW_PERM = "user_data_scope:view";
    private static final String UPDATE_PERM = "user_data_scope:update";
    /**
     * Accepted resource types after trimming and upper-casing. ALL is stored as its own value;
     * this class does not expand it into the other types.
     */
    private static final Set<String> RESOURCE_TYPES = Set.of(
            "ALL",
            "OPPORTUNITY",
            "EXPANSION",
            "DAILY_REPORT",
            "CHECKIN",
            "CUSTOMER",
            "WORK"
    );
    /**
     * Area scope values. Only OPPORTUNITY grants keep CUSTOM and its codes; every other resource
     * type is stored as ALL with an empty code array.
     */
    private static final String AREA_SCOPE_ALL = "ALL";
    private static final String AREA_SCOPE_CUSTOM = "CUSTOM";

    private final JdbcTemplate jdbcTemplate;
    private final PermissionService permissionService;
    private final SpringSecurityTenantProvider tenantProvider;
    /**
     * Both providers are null-checked before use. Without them, the tenant must come from the
     * request and created_by is written as null.
     */
    private final SpringSecurityUserProvider userProvider;

    public UserDataScopeAdminService(JdbcTemplate jdbcTemplate,
                                     PermissionService permissionService,
                                     SpringSecurityTenantProvider tenantProvider,
                                     SpringSecurityUserProvider userProvider) {
        this.jdbcTemplate = jdbcTemplate;
        this.permissionService = permissionService;
        this.tenantProvider = tenantProvider;
        this.userProvider = userProvider;
    }

    /**
     * Lists the live members of the tenant, for picking viewers and owners. Blank usernames and
     * display names fall back to the user id text. A null status is treated as 1 and sorted
     * descending with it. A user in several live orgs yields one row with the org names joined by
     * '、'; a user with none gets a null org name.
     */
    public List<UserDataScopeUserDTO> listUsers(Long tenantId) {
        Long resolvedTenantId = resolveTenantId(tenantId);
        requirePermission(VIEW_PERM, "无权查看数据授权配置");
        return jdbcTemplate.query("""
                select
                  u.user_id,
                  coalesce(nullif(u.username, ''), cast(u.user_id as varchar)) as username,
                  coalesce(nullif(u.display_name, ''), nullif(u.username, ''), cast(u.user_id as varchar)) as display_name,
                  coalesce(u.status, 1) as status,
                  tu.tenant_id,
                  string_agg(distinct o.org_name, '、' order by o.org_name) as org_name
                from sys_user u
                join sys_tenant_user tu on tu.user_id = u.user_id
                left join sys_org o
                  on o.id = tu.org_id
                 and o.tenant_id = tu.tenant_id
                 and coalesce(o.is_deleted, 0) = 0
                where tu.tenant_id = ?
                  and coalesce(u.is_deleted, 0) = 0
                  and coalesce(tu.is_deleted, 0) = 0
                group by u.user_id, u.username, u.display_name, u.status, tu.tenant_id
                order by coalesce(u.status, 1) desc, display_name asc, username asc, u.user_id asc
                """, (rs, rowNum) -> mapUser(rs), resolvedTenantId);
    }

    /**
     * Returns the tenant's live grant rows. The viewer filter is ignored when the id is null or
     * not positive. The resource type filter is ignored when blank and rejected when unknown. Area
     * names come from level-1 cnarea rows, one per stored code, fall back to the code itself and
     * are ordered by code.
     */
    public List<UserDataScopeGrantDTO> listGrants(Long tenantId, Long viewerUserId, String resourceType) {
        Long resolvedTenantId = resolveTenantId(tenantId);
        requirePermission(VIEW_PERM, "无权查看数据授权配置");
        String normalizedResourceType = normalizeResourceType(resourceType, false);
        List<Object> args = new ArrayList<>();
        args.add(resolvedTenantId);
        StringBuilder sql = new StringBuilder("""
                select
                  g.id,
                  g.tenant_id,
                  g.viewer_user_id,
                  coalesce(nullif(viewer.display_name, ''), nullif(viewer.username, ''), cast(g.viewer_user_id as varchar)) as viewer_name,
                  g.owner_user_id,
                  coalesce(nullif(owner_user.display_name, ''), nullif(owner_user.username, ''), cast(g.owner_user_id as varchar)) as owner_name,
                  g.resource_type,
                  coalesce(nullif(g.area_scope_type, ''), 'ALL') as area_scope_type,
                  coalesce(g.area_codes, '{}'::varchar[]) as area_codes,
                  coalesce((
                    select array_agg(coalesce(a.short_name, a.name, ac.area_code) order by ac.area_code)
                    from unnest(coalesce(g.area_codes, '{}'::varchar[])) as ac(area_code)
                    left join cnarea a
                      on a.level = 1
                     and a.area_code = ac.area_code
                  ), '{}'::varchar[]) as area_names,
                  g.enabled,
                  g.expire_at,
                  g.remark,
                  g.created_at,
                  g.updated_at
                from sys_user_data_scope_user g
                left join sys_user viewer on viewer.user_id = g.viewer_user_id
                left join sys_user owner_user on owner_user.user_id = g.owner_user_id
                where g.tenant_id = ?
                  and coalesce(g.is_deleted, 0) = 0
                """);
        // Each filter clause is appended together with its argument, so the placeholders stay
        // aligned with args.
        if (viewerUserId != null && viewerUserId > 0) {
            sql.append(" and g.viewer_user_id = ?");
            args.add(viewerUserId);
        }
        if (normalizedResourceType != null) {
            sql.append(" and g.resource_type = ?");
            args.add(normalizedResourceType);
        }
        sql.append(" order by viewer_name asc, g.resource_type asc, owner_name asc, g.id asc");
        return jdbcTemplate.query(sql.toString(), (rs, rowNum) -> mapGrant(rs), args.toArray());
    }

    /**
     * Builds the area options for CUSTOM scopes. When cnarea exists, its level-1 rows give label
     * short_name and value area_code. If the table is absent or the lookup fails, distinct
     * ownership-location texts from opportunities owned by tenant members serve as both label and
     * value. An existing but empty cnarea returns an empty list without falling back.
     */
    public List<OpportunityDictOptionDTO> listProjectOwnershipLocations(Long tenantId) {
        Long resolvedTenantId = resolveTenantId(tenantId);
        requirePermission(VIEW_PERM, "无权查看数据授权配置");
        try {
            // to_regclass yields null for a missing relation instead of raising an error, so this
            // check returns false rather than failing.
            Boolean cnareaExists = jdbcTemplate.queryForObject(
                    "select to_regclass('cnarea') is not null",
                    Boolean.class
            );
            if (Boolean.TRUE.equals(cnareaExists)) {
                return jdbcTemplate.query("""
                        select
                          short_name as label,
                          area_code as value
                        from cnarea
                        where level = 1
                          and coalesce(nullif(btrim(area_code), ''), '') <> ''
                          and coalesce(nullif(btrim(short_name), ''), '') <> ''
                        order by area_code asc, id asc
                        """, (rs, rowNum) -> mapDictOption(rs));
            }
        } catch (DataAccessException ex) {
            // cnarea 不可用时，回退到商机中已有的归属地。
        }
        return jdbcTemplate.query("""
                select distinct
                  project_ownership_location as label,
                  project_ownership_location as value
                from crm_opportunity
                where coalesce(nullif(btrim(project_ownership_location), ''), '') <> ''
                  and exists (
                    select 1 from sys_tenant_user tu
                    where tu.user_id = crm_opportunity.owner_user_id
                      and tu.tenant_id = ?
                      and coalesce(tu.is_deleted, 0) = 0
                  )
                order by project_ownership_location asc
                """, (rs, rowNum) -> mapDictOption(rs), resolvedTenantId);
    }

    /**
     * Rebuilds one viewer's editable assignment for a single required resource type. Owner ids
     * drop 0, which getLong returns for a null owner, and duplicates. Enabled, expiry, remark and
     * the top-level area scope are copied from the first grant in listGrants order. With no
     * grants, enabled defaults to true and the area scope to ALL.
     */
    public UserDataScopeAssignmentDTO getAssignment(Long tenantId, Long viewerUserId, String resourceType) {
        Long resolvedTenantId = resolveTenantId(tenantId);
        requirePermission(VIEW_PERM, "无权查看数据授权配置");
        Long normalizedViewerUserId = requirePositiveUserId(viewerUserId, "请选择查看人");
        String normalizedResourceType = normalizeResourceType(resourceType, true);
        // The viewer must be a live member of the resolved tenant; otherwise a business error is
        // raised before any grant is read.
        requireUserInTenant(resolvedTenantId, normalizedViewerUserId, "查看人不存在或不属于当前租户");

        List<UserDataScopeGrantDTO> grants = listGrants(resolvedTenantId, normalizedViewerUserId, normalizedResourceType);
        UserDataScopeAssignmentDTO dto = new UserDataScopeAssignmentDTO();
        dto.setTenantId(resolvedTenantId);
        dto.setViewerUserId(normalizedViewerUserId);
        dto.setResourceType(normalizedResourceType);
        dto.setResourceTypes(List.of(normalizedResourceType));
        dto.setOwnerUserIds(grants.stream()
                .map(UserDataScopeGrantDTO::getOwnerUserId)
                .filter(id -> id != null && id > 0)
                .distinct()
                .toList());
        dto.setOwnerRules(grants.stream().map(this::toOwnerRule).toList());
        grants.stream().findFirst().ifPresent(first -> {
            dto.setEnabled(first.getEnabled());
            dto.setExpireAt(first.getExpireAt());
            dto.setRemark(first.getRemark());
            dto.setAreaScopeType(first.getAreaScopeType());
            dto.setAreaCodes(first.getAreaCodes());
        });
        if (dto.getEnabled() == null) {
            dto.setEnabled(Boolean.TRUE);
        }
        if (dto.getAreaScopeType() == null) {
            dto.setAreaScopeType(AREA_SCOPE_ALL);
        }
        return dto;
    }

    /**
     * Replaces the viewer's grants for each requested resource type in one transaction, so a
     * failed insert also rolls back the soft-deletes. Example: types [OPPORTUNITY, WORK] with
     * rules for user 5 (CUSTOM, code A1) and user 8 (ALL) soft-deletes the live rows of both types
     * and inserts four rows; only the OPPORTUNITY row for user 5 keeps CUSTOM and A1. An empty
     * rule list just clears the grants. Returns true on success; failures surface as exceptions.
     */
    @Transactional
    public boolean saveAssignment(UserDataScopeAssignmentDTO payload) {
        requirePermission(UPDATE_PERM, "无权修改数据授权配置");
        if (payload == null) {
            throw new BusinessException("请提交数据授权配置");
        }
        Long tenantId = resolveTenantId(payload.getTenantId());
        Long viewerUserId = requirePositiveUserId(payload.getViewerUserId(), "请选择查看人");
        // A non-empty resourceTypes list wins. The single resourceType is used only when the list
        // yields nothing valid.
        List<String> resourceTypes = normalizeResourceTypes(
                payload.getResourceTypes(),
                payload.getResourceType()
        );
        requireUserInTenant(tenantId, viewerUserId, "查看人不存在或不属于当前租户");
        // Rules naming the viewer or a non-positive owner are dropped. Each remaining owner must
        // then be a live tenant member, checked with one query per owner.
        List<UserDataScopeOwnerRuleDTO> ownerRules = normalizeOwnerRules(payload, viewerUserId);
        validateOwnersInTenant(tenantId, ownerRules.stream()
                .map(UserDataScopeOwnerRuleDTO::getOwnerUserId)
                .toList());
        // Only an explicit false disables the new rows; a missing flag means enabled.
        boolean enabled = payload.getEnabled() == null || Boolean.TRUE.equals(payload.getEnabled());
        Long createdBy = userProvider == null ? null : userProvider.getCurrentUserId();

        for (String resourceType : resourceTypes) {
            // Soft-deleting first makes the inserts below the only live rows for this viewer and
            // type.
            jdbcTemplate.update("""
                    update sys_user_data_scope_user
                    set enabled = false,
                        is_deleted = 1,
                        updated_at = now()
                    where tenant_id = ?
                      and viewer_user_id = ?
                      and resource_type = ?
                      and coalesce(is_deleted, 0) = 0
                    """, tenantId, viewerUserId, resourceType);

            for (UserDataScopeOwnerRuleDTO ownerRule : ownerRules) {
                // CUSTOM is honored only for OPPORTUNITY. Other types get ALL and an empty array
                // even when the rule asks for areas.
                boolean customAreaScope = "OPPORTUNITY".equals(resourceType)
                        && AREA_SCOPE_CUSTOM.equals(ownerRule.getAreaScopeType());
                jdbcTemplate.update("""
                        insert into sys_user_data_scope_user (
                          tenant_id,
                          viewer_user_id,
                          owner_user_id,
                          resource_type,
                          area_scope_type,
                          area_codes,
                          enabled,
                          expire_at,
                          remark,
                          created_by,
                          created_at,
                          updated_at,
                          is_deleted
                        ) values (?, ?, ?, ?, ?, ?::varchar[], ?, ?, ?, ?, now(), now(), 0)
                        """,
                        tenantId,
                        viewerUserId,
                        ownerRule.getOwnerUserId(),
                        resourceType,
                        customAreaScope ? AREA_SCOPE_CUSTOM : AREA_SCOPE_ALL,
                        customAreaScope ? ownerRule.getAreaCodes().toArray(String[]::new) : new String[0],
                        enabled,
                        payload.getExpireAt(),
                        trimToNull(payload.getRemark()),
                        createdBy);
            }
        }
        return true;
    }

    /**
     * Soft-deletes one grant by id within the resolved tenant. Zero updated rows means the id is
     * unknown, belongs to another tenant or is already deleted, and raises a business error.
     */
    @Transactional
    public boolean deleteGrant(Long tenantId, Long grantId) {
        requirePermission(UPDATE_PERM, "无权修改数据授权配置");
        Long resolvedTenantId = resolveTenantId(tenantId);
        if (grantId == null || grantId <= 0) {
            throw new BusinessException("数据授权记录不存在");
        }
        int updated = jdbcTemplate.update("""
                update sys_user_data_scope_user
                set enabled = false,
                    is_deleted = 1,
                    updated_at = now()
                where id = ?
                  and tenant_id = ?
                  and coalesce(is_deleted, 0) = 0
                """, grantId, resolvedTenantId);
        if (updated <= 0) {
            throw new BusinessException("数据授权记录不存在或已删除");
        }
        return true;
    }

    /**
     * Maps one listUsers row. The query already coalesces the name and status columns; org_name
     * can still be null.
     */
    private UserDataScopeUserDTO mapUser(ResultSet rs) throws SQLException {
        UserDataScopeUserDTO dto = new UserDataScopeUserDTO();
        dto.setUserId(rs.getLong("user_id"));
        dto.setUsername(rs.getString("username"));
        dto.setDisplayName(rs.getString("display_name"));
        dto.setStatus(rs.getInt("status"));
        dto.setTenantId(rs.getLong("tenant_id"));
        dto.setOrgName(rs.getString("org_name"));
        return dto;
    }

    private OpportunityDictOptionDTO mapDictOption(ResultSet rs) throws SQLException {
        OpportunityDictOptionDTO option = new OpportunityDictOptionDTO();
        option.setLabel(rs.getString("label"));
        option.setValue(rs.getString("value"));
        return option;
    }

    /**
     * Maps one listGrants row. getLong and getBoolean return 0 and false for SQL nulls, so a
     * missing owner id reads as 0 and a null enabled as false. Timestamps are read as
     * OffsetDateTime and stay null when absent.
     */
    private UserDataScopeGrantDTO mapGrant(ResultSet rs) throws SQLException {
        UserDataScopeGrantDTO dto = new UserDataScopeGrantDTO();
        dto.setId(rs.getLong("id"));
        dto.setTenantId(rs.getLong("tenant_id"));
        dto.setViewerUserId(rs.getLong("viewer_user_id"));
        dto.setViewerName(rs.getString("viewer_name"));
        dto.setOwnerUserId(rs.getLong("owner_user_id"));
        dto.setOwnerName(rs.getString("owner_name"));
        dto.setResourceType(rs.getString("resource_type"));
        dto.setAreaScopeType(rs.getString("area_scope_type"));
        dto.setAreaCodes(readStringArray(rs, "area_codes"));
        dto.setAreaNames(readStringArray(rs, "area_names"));
        dto.setEnabled(rs.getBoolean("enabled"));
        dto.setExpireAt(rs.getObject("expire_at", OffsetDateTime.class));
        dto.setRemark(rs.getString("remark"));
        dto.setCreatedAt(rs.getObject("created_at", OffsetDateTime.class));
        dto.setUpdatedAt(rs.getObject("updated_at", OffsetDateTime.class));
        return dto;
    }

    /**
     * Picks the tenant. A positive security-context tenant wins, and a positive requested id that
     * differs from it is rejected. With no context tenant, a positive requested id is used.
     * Example: context 3 with request 0 or null gives 3, and with request 4 throws; no context
     * with request 4 gives 4; neither one throws.
     */
    private Long resolveTenantId(Long requestedTenantId) {
        Long currentTenantId = tenantProvider == null ? null : tenantProvider.getCurrentTenantId();
        if (currentTenantId != null && currentTenantId > 0) {
            if (requestedTenantId != null && requestedTenantId > 0 && !currentTenantId.equals(requestedTenantId)) {
                throw new BusinessException("只能配置当前租户的数据授权");
            }
            return currentTenantId;
        }
        if (requestedTenantId != null && requestedTenantId > 0) {
            return requestedTenantId;
        }
        throw new BusinessException("请先切换到具体租户后再配置数据授权");
    }

    /**
     * Throws UnauthorizedException rather than BusinessException, so callers can tell a permission
     * failure from invalid input.
     */
    private void requirePermission(String perm, String message) {
        if (!permissionService.hasPermi(perm)) {
            throw new UnauthorizedException(message);
        }
    }

    private Long requirePositiveUserId(Long userId, String message) {
        if (userId == null || userId <= 0) {
            throw new BusinessException(message);
        }
        return userId;
    }

    /**
     * Counts a live user joined to a live membership in the tenant. A null or zero count throws
     * with the caller's message.
     */
    private void requireUserInTenant(Long tenantId, Long userId, String message) {
        Integer count = jdbcTemplate.queryForObject("""
                select count(1)
                from sys_user u
                join sys_tenant_user tu on tu.user_id = u.user_id
                where tu.tenant_id = ?
                  and u.user_id = ?
                  and coalesce(u.is_deleted, 0) = 0
                  and coalesce(tu.is_deleted, 0) = 0
                """, Integer.class, tenantId, userId);
        if (count == null || count <= 0) {
            throw new BusinessException(message);
        }
    }

    private void validateOwnersInTenant(Long tenantId, List<Long> ownerUserIds) {
        for (Long ownerUserId : ownerUserIds) {
            requireUserInTenant(tenantId, ownerUserId, "可见人员不存在或不属于当前租户");
        }
    }

    /**
     * Turns the payload into owner rules. When ownerRules has entries, each is normalized and the
     * first rule per owner is kept, in input order. Example: viewer 7 with rules for 5 (CUSTOM), 7
     * and 5 (ALL) yields only 5 with CUSTOM. Otherwise ownerUserIds are combined with the
     * payload's top-level area scope and codes, so all owners share the same area settings.
     */
    private List<UserDataScopeOwnerRuleDTO> normalizeOwnerRules(UserDataScopeAssignmentDTO payload, Long viewerUserId) {
        List<UserDataScopeOwnerRuleDTO> ownerRules = payload.getOwnerRules();
        if (ownerRules != null && !ownerRules.isEmpty()) {
            // Each rule is validated before duplicates are merged, so an invalid later duplicate
            // still throws.
            Map<Long, UserDataScopeOwnerRuleDTO> normalized = ownerRules.stream()
                    .map(rule -> normalizeOwnerRule(rule, viewerUserId))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toMap(
                            UserDataScopeOwnerRuleDTO::getOwnerUserId,
                            rule -> rule,
                            (first, ignored) -> first,
                            LinkedHashMap::new
                    ));
            return List.copyOf(normalized.values());
        }

        List<Long> ownerUserIds = normalizeOwnerUserIds(payload.getOwnerUserIds(), viewerUserId);
        String areaScopeType = normalizeAreaScopeType(payload.getAreaScopeType());
        List<String> areaCodes = normalizeAreaCodes(payload.getAreaCodes());
        // This check runs even when no owner ids remain, so a CUSTOM scope without codes is always
        // rejected.
        if (AREA_SCOPE_CUSTOM.equals(areaScopeType) && areaCodes.isEmpty()) {
            throw new BusinessException("指定业绩归属地时请选择至少一个归属地");
        }
        List<UserDataScopeOwnerRuleDTO> fallbackRules = new ArrayList<>();
        for (Long ownerUserId : ownerUserIds) {
            UserDataScopeOwnerRuleDTO rule = new UserDataScopeOwnerRuleDTO();
            rule.setOwnerUserId(ownerUserId);
            rule.setAreaScopeType(areaScopeType);
            rule.setAreaCodes(areaCodes);
            fallbackRules.add(rule);
        }
        return List.copyOf(fallbackRules);
    }

    /**
     * Returns null for rules the caller drops: a null rule, a missing or non-positive owner, or
     * the viewer itself. Throws when CUSTOM has no usable codes. The result is a new object, so
     * the source rule is left untouched.
     */
    private UserDataScopeOwnerRuleDTO normalizeOwnerRule(UserDataScopeOwnerRuleDTO source, Long viewerUserId) {
        if (source == null || source.getOwnerUserId() == null || source.getOwnerUserId() <= 0 || source.getOwnerUserId().equals(viewerUserId)) {
            return null;
        }
        UserDataScopeOwnerRuleDTO rule = new UserDataScopeOwnerRuleDTO();
        rule.setOwnerUserId(source.getOwnerUserId());
        String areaScopeType = normalizeAreaScopeType(source.getAreaScopeType());
        List<String> areaCodes = normalizeAreaCodes(source.getAreaCodes());
        if (AREA_SCOPE_CUSTOM.equals(areaScopeType) && areaCodes.isEmpty()) {
            throw new BusinessException("指定业绩归属地时请选择至少一个归属地");
        }
        rule.setAreaScopeType(areaScopeType);
        rule.setAreaCodes(areaCodes);
        return rule;
    }

    /**
     * Converts a stored grant back into an owner rule, replacing null area lists with empty ones
     * and normalizing the scope, which the query already defaults to ALL.
     */
    private UserDataScopeOwnerRuleDTO toOwnerRule(UserDataScopeGrantDTO grant) {
        UserDataScopeOwnerRuleDTO rule = new UserDataScopeOwnerRuleDTO();
        rule.setOwnerUserId(grant.getOwnerUserId());
        rule.setOwnerName(grant.getOwnerName());
        rule.setAreaScopeType(normalizeAreaScopeType(grant.getAreaScopeType()));
        rule.setAreaCodes(grant.getAreaCodes() == null ? List.of() : grant.getAreaCodes());
        rule.setAreaNames(grant.getAreaNames() == null ? List.of() : grant.getAreaNames());
        return rule;
    }

    /**
     * Drops nulls, non-positive ids and the viewer, and removes duplicates while keeping
     * first-seen order. Example: [5, 7, 5, 0] with viewer 7 gives [5].
     */
    private List<Long> normalizeOwnerUserIds(List<Long> ownerUserIds, Long viewerUserId) {
        if (ownerUserIds == null || ownerUserIds.isEmpty()) {
            return List.of();
        }
        Set<Long> normalized = new LinkedHashSet<>();
        for (Long ownerUserId : ownerUserIds) {
            if (ownerUserId == null || ownerUserId <= 0 || ownerUserId.equals(viewerUserId)) {
                continue;
            }
            normalized.add(ownerUserId);
        }
        return List.copyOf(normalized);
    }

    /**
     * Trims and upper-cases, so ' work ' becomes WORK. A blank value returns null, or throws when
     * required. Any value outside RESOURCE_TYPES throws.
     */
    private String normalizeResourceType(String resourceType, boolean required) {
        String normalized = trimToNull(resourceType);
        if (normalized == null) {
            if (required) {
                throw new BusinessException("请选择授权资源范围");
            }
            return null;
        }
        normalized = normalized.toUpperCase(Locale.ROOT);
        if (!RESOURCE_TYPES.contains(normalized)) {
            throw new BusinessException("不支持的授权资源范围");
        }
        return normalized;
    }

    /**
     * Keeps valid entries in first-seen order without duplicates; blank entries are skipped, but
     * an unknown one throws. Example: ['work', 'WORK', ''] gives [WORK]. An empty result falls
     * back to the single type, which is then required.
     */
    private List<String> normalizeResourceTypes(List<String> resourceTypes, String fallbackResourceType) {
        Set<String> normalized = new LinkedHashSet<>();
        if (resourceTypes != null) {
            for (String resourceType : resourceTypes) {
                String value = normalizeResourceType(resourceType, false);
                if (value != null) {
                    normalized.add(value);
                }
            }
        }
        if (normalized.isEmpty()) {
            normalized.add(normalizeResourceType(fallbackResourceType, true));
        }
        return List.copyOf(normalized);
    }

    /**
     * Blank means ALL. Otherwise the value must be ALL or CUSTOM in any case, and anything else
     * throws.
     */
    private String normalizeAreaScopeType(String areaScopeType) {
        String normalized = trimToNull(areaScopeType);
        if (normalized == null) {
            return AREA_SCOPE_ALL;
        }
        normalized = normalized.toUpperCase(Locale.ROOT);
        if (!Set.of(AREA_SCOPE_ALL, AREA_SCOPE_CUSTOM).contains(normalized)) {
            throw new BusinessException("不支持的业绩归属地范围");
        }
        return normalized;
    }

    /**
     * Trims each code and drops blanks and duplicates, keeping first-seen order. Example: [' A1',
     * 'A1', ''] gives [A1].
     */
    private List<String> normalizeAreaCodes(List<String> areaCodes) {
        if (areaCodes == null || areaCodes.isEmpty()) {
            return List.of();
        }
        Set<String> normalized = new LinkedHashSet<>();
        for (String areaCode : areaCodes) {
            String value = trimToNull(areaCode);
            if (value != null) {
                normalized.add(value);
            }
        }
        return List.copyOf(normalized);
    }

    /**
     * Reads a SQL array column. A driver result of String[] is wrapped directly. A generic
     * Object[] is converted element by element, skipping nulls. A null column or any other array
     * type gives an empty list.
     */
    private List<String> readStringArray(ResultSet rs, String columnName) throws SQLException {
        Array sqlArray = rs.getArray(columnName);
        if (sqlArray == null) {
            return List.of();
        }
        Object raw = sqlArray.getArray();
        if (raw instanceof String[] values) {
            return List.of(values);
        }
        if (raw instanceof Object[] values) {
            List<String> result = new ArrayList<>();
            for (Object value : values) {
                if (value != null) {
                    result.add(String.valueOf(value));
                }
            }
            return List.copyOf(result);
        }
        return List.of();
    }

    /**
     * Null, empty and whitespace-only strings all become null; anything else is trimmed.
     */
    private String trimToNull(String value) {
        if (!StringUtils.hasText(value)) {
            return null;
        }
        return value.trim();
    }

}
