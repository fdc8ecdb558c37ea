/*
 * Moves ownership of opportunities, sales expansions and channel expansions from one user to
 * another within the current tenant, using plain JDBC. preview and transfer need a platform or
 * tenant admin and accept any two distinct members of the tenant. The ForCurrentUser variants need
 * no admin role, but the caller must be the source and the target must appear in
 * listTargetUsersForCurrentUser. Both paths share buildPreview and doTransfer. The preview lists
 * the records and any sales-expansion employee-number clashes, and the transfer refuses a sales
 * move that would create such a clash.
 */
package com.raldavel.crm.service;

import com.raldavel.crm.common.BusinessException;
import com.raldavel.crm.common.UnauthorizedException;
import com.raldavel.crm.dto.ownertransfer.OwnerTransferConflictDTO;
import com.raldavel.crm.dto.ownertransfer.OwnerTransferItemDTO;
import com.raldavel.crm.dto.ownertransfer.OwnerTransferPreviewDTO;
import com.raldavel.crm.dto.ownertransfer.OwnerTransferRequest;
import com.raldavel.crm.dto.ownertransfer.OwnerTransferResultDTO;
import com.raldavel.crm.dto.ownertransfer.OwnerTransferSelection;
import com.raldavel.crm.dto.ownertransfer.OwnerTransferUserDTO;
import com.garmeria.security.SpringSecurityTenantProvider;
import com.garmeria.service.AuthScopeService;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * CRM 归属人调整：把一个用户名下的商机、销售拓展、渠道拓展转给本租户的另一个用户。
 * 管理端（租户管理员）可在任意两名租户成员之间转移；业务端用户只能把本人的数据交给可选的转入人。
 */
@Service
public class OwnerTransferAdminService {

    private final JdbcTemplate jdbcTemplate;
    private final SpringSecurityTenantProvider tenantProvider;
    private final AuthScopeService authScopeService;

    public OwnerTransferAdminService(JdbcTemplate jdbcTemplate,
                                     SpringSecurityTenantProvider tenantProvider,
                                     AuthScopeService authScopeService) {
        this.jdbcTemplate = jdbcTemplate;
        this.tenantProvider = tenantProvider;
        this.authScopeService = authScopeService;
    }

    /**
     * Checks run in order: admin role, then a concrete tenant, then both users.
     */
    public OwnerTransferPreviewDTO preview(Long fromUserId, Long toUserId) {
        requireTenantAdmin("无权查看归属人调整");
        Long tenantId = resolveTenantId();
        validateUsers(tenantId, fromUserId, toUserId);
        return buildPreview(tenantId, fromUserId, toUserId);
    }

    /**
     * Transactional, so the up to three owner updates in doTransfer commit together.
     */
    @Transactional
    public OwnerTransferResultDTO transfer(OwnerTransferRequest request) {
        requireTenantAdmin("无权执行归属人调整");
        Long tenantId = resolveTenantId();
        validateUsers(tenantId, request.getFromUserId(), request.getToUserId());
        return doTransfer(tenantId, request);
    }

    /**
     * Returns active, non-deleted members of the tenant other than the caller. Names fall back to
     * the user id as text. Org names of the member's non-deleted orgs are joined with "、" into one
     * row per user. A member without an org still appears, with a null org name because of the
     * left join.
     */
    public List<OwnerTransferUserDTO> listTargetUsersForCurrentUser(Long userId) {
        Long tenantId = resolveTenantId();
        return jdbcTemplate.query("""
                select
                  u.user_id,
                  coalesce(nullif(u.username, ''), cast(u.user_id as varchar)) as username,
                  coalesce(nullif(u.display_name, ''), nullif(u.username, ''), cast(u.user_id as varchar)) as display_name,
                  string_agg(distinct o.org_name, '、' order by o.org_name) as org_name
                from sys_user u
                join sys_tenant_user tu on tu.user_id = u.user_id
                left join sys_org o
                  on o.id = tu.org_id
                 and o.tenant_id = tu.tenant_id
                 and coalesce(o.is_deleted, 0) = 0
                where tu.tenant_id = ?
                  and u.user_id <> ?
                  and coalesce(u.status, 1) = 1
                  and coalesce(u.is_deleted, 0) = 0
                  and coalesce(tu.is_deleted, 0) = 0
                group by u.user_id, u.username, u.display_name
                order by display_name asc, username asc, u.user_id asc
                """, (rs, rowNum) -> mapUser(rs), tenantId, userId);
    }

    /**
     * Validation here runs the full target-list query to confirm the target.
     */
    public OwnerTransferPreviewDTO previewForCurrentUser(Long userId, Long fromUserId, Long toUserId) {
        Long tenantId = resolveTenantId();
        validateCurrentUserTransfer(userId, fromUserId, toUserId);
        return buildPreview(tenantId, fromUserId, toUserId);
    }

    @Transactional
    public OwnerTransferResultDTO transferForCurrentUser(Long userId, OwnerTransferRequest request) {
        Long tenantId = resolveTenantId();
        validateCurrentUserTransfer(userId, request.getFromUserId(), request.getToUserId());
        return doTransfer(tenantId, request);
    }

    /**
     * For example, user 7 asking to move user 9's data fails the first check, and 7 to 7 fails the
     * second. A target that is disabled, deleted or in another tenant is absent from the list and
     * fails the third. A null target also fails the third.
     */
    private void validateCurrentUserTransfer(Long userId, Long fromUserId, Long toUserId) {
        if (!Objects.equals(userId, fromUserId)) {
            throw new BusinessException("只能转移本人名下的数据");
        }
        if (Objects.equals(fromUserId, toUserId)) {
            throw new BusinessException("原归属人和新归属人不能相同");
        }
        boolean listed = listTargetUsersForCurrentUser(userId).stream()
                .anyMatch(user -> user.getUserId().equals(toUserId));
        if (!listed) {
            throw new BusinessException("新归属人不在可选范围内");
        }
    }

    /**
     * Unlike the self-service list, membership here checks only deletion flags, not status, so a
     * disabled member is accepted.
     */
    private void validateUsers(Long tenantId, Long fromUserId, Long toUserId) {
        if (Objects.equals(fromUserId, toUserId)) {
            throw new BusinessException("原归属人和新归属人不能相同");
        }
        requireUserInTenant(tenantId, fromUserId, "原归属人不存在或不属于当前租户");
        requireUserInTenant(tenantId, toUserId, "新归属人不存在或不属于当前租户");
    }

    /**
     * Each list is ordered by latest update, with null times last and then id descending. The
     * counts are the list sizes. Conflicts are computed over all of the source's sales expansions,
     * not a selection.
     */
    private OwnerTransferPreviewDTO buildPreview(Long tenantId, Long fromUserId, Long toUserId) {
        OwnerTransferPreviewDTO dto = new OwnerTransferPreviewDTO();
        dto.setTenantId(tenantId);
        dto.setFromUserId(fromUserId);
        dto.setFromUserName(selectUserName(fromUserId));
        dto.setToUserId(toUserId);
        dto.setToUserName(selectUserName(toUserId));
        dto.setOpportunities(jdbcTemplate.query("""
                select id, opportunity_code as code, opportunity_name as name, stage, updated_at
                from crm_opportunity
                where owner_user_id = ?
                order by updated_at desc nulls last, id desc
                """, (rs, rowNum) -> mapItem(rs), fromUserId));
        dto.setSalesExpansions(jdbcTemplate.query("""
                select id, employee_no as code, candidate_name as name, stage, updated_at
                from crm_sales_expansion
                where owner_user_id = ?
                order by updated_at desc nulls last, id desc
                """, (rs, rowNum) -> mapItem(rs), fromUserId));
        dto.setChannelExpansions(jdbcTemplate.query("""
                select id, channel_code as code, channel_name as name, stage, updated_at
                from crm_channel_expansion
                where owner_user_id = ?
                order by updated_at desc nulls last, id desc
                """, (rs, rowNum) -> mapItem(rs), fromUserId));
        dto.setOpportunityCount(dto.getOpportunities().size());
        dto.setSalesExpansionCount(dto.getSalesExpansions().size());
        dto.setChannelExpansionCount(dto.getChannelExpansions().size());
        dto.setSalesConflicts(selectSalesConflicts(fromUserId, toUserId, null));
        return dto;
    }

    /**
     * 原归属人的销售拓展中，工号在新归属人名下已存在的记录（ids 非空时只看这些记录）。
     */
    private List<OwnerTransferConflictDTO> selectSalesConflicts(Long fromUserId, Long toUserId, Long[] ids) {
        // A null array makes the cast null, which drops the id filter. The array is bound twice
        // because the placeholder appears twice. Employee numbers are compared after btrim and
        // case-sensitively, and blank ones never conflict; for example, " E01 " on the source
        // clashes with "E01" on the target.
        return jdbcTemplate.query("""
                select s.employee_no, s.candidate_name
                from crm_sales_expansion s
                where s.owner_user_id = ?
                  and (cast(? as bigint[]) is null or s.id = any(cast(? as bigint[])))
                  and coalesce(btrim(s.employee_no), '') <> ''
                  and exists (
                    select 1
                    from crm_sales_expansion t
                    where t.owner_user_id = ?
                      and btrim(t.employee_no) = btrim(s.employee_no)
                  )
                order by s.employee_no asc, s.id asc
                """, (rs, rowNum) -> {
            OwnerTransferConflictDTO conflict = new OwnerTransferConflictDTO();
            conflict.setEmployeeNo(rs.getString("employee_no"));
            conflict.setCandidateName(rs.getString("candidate_name"));
            return conflict;
        }, fromUserId, ids, ids, toUserId);
    }

    /**
     * A null selection becomes an empty one, so each chosen kind moves everything the source owns.
     * Counts for kinds that were not requested keep the DTO defaults.
     */
    private OwnerTransferResultDTO doTransfer(Long tenantId, OwnerTransferRequest request) {
        Long fromUserId = request.getFromUserId();
        Long toUserId = request.getToUserId();
        OwnerTransferSelection selection = request.getSelection() == null
                ? new OwnerTransferSelection() : request.getSelection();

        OwnerTransferResultDTO result = new OwnerTransferResultDTO();
        result.setTenantId(tenantId);
        result.setFromUserId(fromUserId);
        result.setToUserId(toUserId);
        // Sales expansions go first, so a conflict aborts before any row of any kind has moved.
        if (request.isTransferSalesExpansions()) {
            List<OwnerTransferConflictDTO> conflicts =
                    selectSalesConflicts(fromUserId, toUserId, selectedIds(selection.getSalesExpansionIds()));
            if (!conflicts.isEmpty()) {
                throw new BusinessException("新归属人名下已有相同工号的销售拓展："
                        + conflicts.stream().map(OwnerTransferConflictDTO::getEmployeeNo).collect(Collectors.joining("、")));
            }
            result.setTransferredSalesExpansionCount(updateOwner("crm_sales_expansion",
                    fromUserId, toUserId, selection.getSalesExpansionIds()));
        }
        if (request.isTransferOpportunities()) {
            result.setTransferredOpportunityCount(updateOwner("crm_opportunity",
                    fromUserId, toUserId, selection.getOpportunityIds()));
        }
        if (request.isTransferChannelExpansions()) {
            result.setTransferredChannelExpansionCount(updateOwner("crm_channel_expansion",
                    fromUserId, toUserId, selection.getChannelExpansionIds()));
        }
        return result;
    }

    /**
     * 转移一类记录的归属人：选中了记录时只转移选中的（且仍属原归属人的），否则转移原归属人名下的全部。
     */
    private int updateOwner(String table, Long fromUserId, Long toUserId, List<Long> selectedIds) {
        // The table name is formatted into the SQL text because a placeholder cannot stand for a
        // table; doTransfer passes only fixed literal names. The owner condition skips selected
        // ids that the source no longer owns, so the count can be lower than the selection.
        Long[] ids = selectedIds(selectedIds);
        return jdbcTemplate.update("""
                update %s
                set owner_user_id = ?,
                    updated_at = now()
                where owner_user_id = ?
                  and (cast(? as bigint[]) is null or id = any(cast(? as bigint[])))
                """.formatted(table), toUserId, fromUserId, ids, ids);
    }

    /**
     * A null or empty list, or one that is all nulls, returns null, which means no filter, so the
     * whole set moves. For example, [5, null, 5] becomes [5].
     */
    private Long[] selectedIds(List<Long> ids) {
        if (ids == null || ids.stream().noneMatch(Objects::nonNull)) {
            return null;
        }
        return ids.stream().filter(Objects::nonNull).distinct().toArray(Long[]::new);
    }

    /**
     * Falls back from display name to username to the id as text. Spring's queryForObject throws
     * when no row exists.
     */
    private String selectUserName(Long userId) {
        return jdbcTemplate.queryForObject("""
                select coalesce(nullif(display_name, ''), nullif(username, ''), cast(user_id as varchar))
                from sys_user
                where user_id = ?
                """, String.class, userId);
    }

    /**
     * Reads updated_at as an OffsetDateTime through JDBC's typed getObject.
     */
    private OwnerTransferItemDTO mapItem(ResultSet rs) throws SQLException {
        OwnerTransferItemDTO item = new OwnerTransferItemDTO();
        item.setId(rs.getLong("id"));
        item.setCode(rs.getString("code"));
        item.setName(rs.getString("name"));
        item.setStage(rs.getString("stage"));
        item.setUpdatedAt(rs.getObject("updated_at", OffsetDateTime.class));
        return item;
    }

    private OwnerTransferUserDTO mapUser(ResultSet rs) throws SQLException {
        OwnerTransferUserDTO dto = new OwnerTransferUserDTO();
        dto.setUserId(rs.getLong("user_id"));
        dto.setUsername(rs.getString("username"));
        dto.setDisplayName(rs.getString("display_name"));
        dto.setOrgName(rs.getString("org_name"));
        return dto;
    }

    /**
     * A null or non-positive tenant id is rejected, so operations always run inside one concrete
     * tenant.
     */
    private Long resolveTenantId() {
        Long currentTenantId = tenantProvider.getCurrentTenantId();
        if (currentTenantId != null && currentTenantId > 0) {
            return currentTenantId;
        }
        throw new BusinessException("请先切换到具体租户后再调整归属人");
    }

    /**
     * Either the platform-admin or the tenant-admin role passes. Failure raises
     * UnauthorizedException rather than a BusinessException.
     */
    private void requireTenantAdmin(String message) {
        if (!authScopeService.isCurrentPlatformAdmin() && !authScopeService.isCurrentTenantAdmin()) {
            throw new UnauthorizedException(message);
        }
    }

    /**
     * Counts non-deleted membership rows for this tenant. A null count is treated the same as
     * zero.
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
}
