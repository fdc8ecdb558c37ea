/*
 * Manages tenant-scoped roles: paged listing, create/read/update/delete, permission grants,
 * data-scope rules and user bindings. Most operations first load the role through
 * requireExistingRole, then pass its tenant to ensureTenantAccessible, where platform admins pass
 * and other callers must match the current tenant. Only after these checks does any write run.
 * Writes go through the role service or the mappers directly. After a write, auth versions of the
 * affected users and the tenant's data-scope version are invalidated, so cached authorization is
 * rebuilt. The multi-step writes run in one transaction, so a failed check or insert rolls back
 * earlier deletes.
 */
package com.garmeria.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.garmeria.common.exception.BusinessException;
import com.garmeria.common.exception.ErrorCodeEnum;
import com.garmeria.convert.SysRoleConvert;
import com.garmeria.dto.PageResult;
import com.garmeria.dto.RoleDataScopeDTO;
import com.garmeria.dto.SysOrgDTO;
import com.garmeria.dto.SysPermissionDTO;
import com.garmeria.dto.SysRoleDTO;
import com.garmeria.dto.SysUserDTO;
import com.garmeria.entity.SysRole;
import com.garmeria.entity.SysRoleDataScopeOrg;
import com.garmeria.entity.SysRolePermission;
import com.garmeria.entity.SysUserRole;
import com.garmeria.mapper.SysRoleDataScopeOrgMapper;
import com.garmeria.mapper.SysRoleMapper;
import com.garmeria.mapper.SysRolePermissionMapper;
import com.garmeria.mapper.SysUserRoleMapper;
import com.garmeria.service.AuthScopeService;
import com.garmeria.service.AuthVersionService;
import com.garmeria.service.DataScopeVersionService;
import com.garmeria.service.RoleManagementService;
import com.garmeria.service.SysOrgService;
import com.garmeria.service.SysPermissionService;
import com.garmeria.service.SysRoleService;
import com.garmeria.service.SysTenantUserService;
import com.garmeria.service.SysUserService;
import com.garmeria.spi.GarmeRiaTenantProvider;
import com.garmeria.spi.GarmeRiaUserProvider;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 角色权限聚合管理服务实现。
 *
 * <p>先做租户隔离与分配权校验，再委托现有角色、绑定关系、权限和版本服务执行实际持久化。</p>
 */
@Service
public class RoleManagementServiceImpl implements RoleManagementService {

  /**
   * The five accepted data-scope codes; normalizeDataScopeType rejects any other value, compared
   * after trimming and upper-casing.
   */
  private static final String DATA_SCOPE_ALL = "ALL";
  private static final String DATA_SCOPE_SELF = "SELF";
  private static final String DATA_SCOPE_DEPT = "DEPT";
  private static final String DATA_SCOPE_DEPT_AND_CHILD = "DEPT_AND_CHILD";
  private static final String DATA_SCOPE_CUSTOM = "CUSTOM";

  private final SysRoleService sysRoleService;
  private final SysUserService sysUserService;
  private final SysPermissionService sysPermissionService;
  private final SysTenantUserService sysTenantUserService;
  private final SysOrgService sysOrgService;
  private final SysRoleMapper sysRoleMapper;
  private final SysRoleConvert sysRoleConvert;
  private final SysUserRoleMapper sysUserRoleMapper;
  private final SysRolePermissionMapper sysRolePermissionMapper;
  private final SysRoleDataScopeOrgMapper sysRoleDataScopeOrgMapper;
  private final AuthScopeService authScopeService;
  private final AuthVersionService authVersionService;
  private final DataScopeVersionService dataScopeVersionService;
  private final GarmeRiaTenantProvider tenantProvider;
  private final GarmeRiaUserProvider userProvider;

  /**
   * 创建角色权限聚合服务。
   */
  public RoleManagementServiceImpl(
      SysRoleService sysRoleService,
      SysUserService sysUserService,
      SysPermissionService sysPermissionService,
      SysTenantUserService sysTenantUserService,
      SysOrgService sysOrgService,
      SysRoleMapper sysRoleMapper,
      SysRoleConvert sysRoleConvert,
      SysUserRoleMapper sysUserRoleMapper,
      SysRolePermissionMapper sysRolePermissionMapper,
      SysRoleDataScopeOrgMapper sysRoleDataScopeOrgMapper,
      AuthScopeService authScopeService,
      AuthVersionService authVersionService,
      DataScopeVersionService dataScopeVersionService,
      GarmeRiaTenantProvider tenantProvider,
      GarmeRiaUserProvider userProvider) {
    this.sysRoleService = sysRoleService;
    this.sysUserService = sysUserService;
    this.sysPermissionService = sysPermissionService;
    this.sysTenantUserService = sysTenantUserService;
    this.sysOrgService = sysOrgService;
    this.sysRoleMapper = sysRoleMapper;
    this.sysRoleConvert = sysRoleConvert;
    this.sysUserRoleMapper = sysUserRoleMapper;
    this.sysRolePermissionMapper = sysRolePermissionMapper;
    this.sysRoleDataScopeOrgMapper = sysRoleDataScopeOrgMapper;
    this.authScopeService = authScopeService;
    this.authVersionService = authVersionService;
    this.dataScopeVersionService = dataScopeVersionService;
    this.tenantProvider = tenantProvider;
    this.userProvider = userProvider;
  }

  @Override
  public PageResult<List<SysRoleDTO>> listRoles(Integer current, Integer size, Long tenantId, String keyword) {
    // Null or non-positive paging input falls back to page 1 and size 10. For example current=0,
    // size=-5 gives the first page of 10 rows. No upper bound is applied to size.
    int pageCurrent = current == null || current < 1 ? 1 : current;
    int pageSize = size == null || size < 1 ? 10 : size;
    QueryWrapper<SysRole> query = new QueryWrapper<>();
    // A platform admin with tenantId null or 0 gets no tenant filter and sees every tenant's
    // roles. Any other caller is pinned to their current tenant and the tenantId argument is
    // ignored.
    if (authScopeService.isCurrentPlatformAdmin()) {
      if (tenantId != null && !Long.valueOf(0L).equals(tenantId)) {
        query.eq("tenant_id", tenantId);
      }
    } else {
      query.eq("tenant_id", requireCurrentTenantId());
    }
    if (keyword != null && !keyword.isBlank()) {
      // The two LIKE conditions sit inside and(...) so their OR is grouped by itself and cannot
      // widen the tenant condition above.
      query.and(wrapper -> wrapper.like("role_name", keyword.trim())
          .or()
          .like("role_code", keyword.trim()));
    }
    // Ordering by tenant then role id gives a stable row order, so pages do not overlap or skip
    // rows between requests.
    query.orderByAsc("tenant_id").orderByAsc("role_id");
    Page<SysRole> page = sysRoleMapper.selectPage(new Page<>(pageCurrent, pageSize), query);
    PageResult<List<SysRoleDTO>> result = new PageResult<>();
    result.setTotal(page.getTotal());
    result.setRecords(sysRoleConvert.toDTOList(page.getRecords()));
    return result;
  }

  @Override
  public List<SysUserDTO> listUsersByRole(Long roleId) {
    SysRoleDTO role = requireExistingRole(roleId, "角色不存在");
    ensureTenantAccessible(role.getTenantId(), "禁止跨租户查看角色用户");
    return sysUserService.listUsersByRoleId(roleId);
  }

  @Override
  public SysRoleDTO getRole(Long roleId) {
    SysRoleDTO role = requireExistingRole(roleId, "角色不存在");
    ensureTenantAccessible(role.getTenantId(), "禁止跨租户查看角色");
    return role;
  }

  @Override
  public boolean createRole(SysRoleDTO role) {
    // A current tenant is required even for platform admins, although only non-admins use its
    // value. Admins must name the target tenant explicitly.
    Long currentTenantId = requireCurrentTenantId();
    if (!authScopeService.isCurrentPlatformAdmin()) {
      role.setTenantId(currentTenantId);
    } else if (role.getTenantId() == null) {
      throw new IllegalArgumentException("tenantId required for platform role creation");
    }
    // A blank scope becomes ALL for a TENANT_ADMIN role code and SELF otherwise. An unknown code
    // aborts creation.
    role.setDataScopeType(normalizeDataScopeType(role.getDataScopeType(), role.getRoleCode()));
    return sysRoleService.create(role);
  }

  @Override
  public boolean updateRole(Long roleId, SysRoleDTO role) {
    SysRoleDTO existing = requireExistingRole(roleId, "角色不存在");
    ensureTenantAccessible(existing.getTenantId(), "禁止跨租户修改角色");
    // Id and tenant come from the path and the stored row, so the request body cannot retarget
    // another role or move this one to another tenant.
    role.setRoleId(roleId);
    role.setTenantId(existing.getTenantId());
    // A null scope keeps the stored one. Normalization uses the stored role code, so a blank
    // default follows the existing role, not the incoming code.
    role.setDataScopeType(normalizeDataScopeType(role.getDataScopeType() == null
        ? existing.getDataScopeType() : role.getDataScopeType(), existing.getRoleCode()));
    boolean updated = sysRoleService.update(role);
    // Invalidation runs only when the update succeeded. It covers every user currently bound to
    // the role and the whole tenant's data scope.
    if (updated) {
      authVersionService.invalidateUsersTenantAuth(sysUserRoleMapper.selectUserIdsByRoleId(roleId),
          existing.getTenantId());
      dataScopeVersionService.invalidateTenantScope(existing.getTenantId());
    }
    return updated;
  }

  @Override
  public boolean deleteRole(Long roleId) {
    SysRoleDTO existing = requireExistingRole(roleId, "角色不存在");
    ensureTenantAccessible(existing.getTenantId(), "禁止跨租户删除角色");
    // The check ignores case, so "tenant_admin" is protected the same way.
    if ("TENANT_ADMIN".equalsIgnoreCase(existing.getRoleCode())
        && !authScopeService.isCurrentPlatformAdmin()) {
      throw new IllegalArgumentException("租户管理员角色只能由平台管理员删除");
    }
    // User ids are read before the delete, so the invalidation targets the users who held the role
    // at the time it was removed.
    List<Long> userIds = sysUserRoleMapper.selectUserIdsByRoleId(roleId);
    boolean removed = sysRoleService.deleteById(roleId);
    if (removed) {
      authVersionService.invalidateUsersTenantAuth(userIds, existing.getTenantId());
      dataScopeVersionService.invalidateTenantScope(existing.getTenantId());
    }
    return removed;
  }

  @Override
  public List<Long> listRolePermissions(Long roleId) {
    SysRoleDTO role = requireExistingRole(roleId, "角色不存在");
    ensureTenantAccessible(role.getTenantId(), "禁止跨租户查看角色权限");
    return sysRoleService.listPermissionIdsByRoleId(roleId);
  }

  @Override
  public RoleDataScopeDTO getRoleDataScope(Long roleId) {
    SysRoleDTO role = requireExistingRole(roleId, "角色不存在");
    ensureTenantAccessible(role.getTenantId(), "禁止跨租户查看角色数据权限");
    RoleDataScopeDTO result = new RoleDataScopeDTO();
    result.setRoleId(roleId);
    // Normalizing on read reports a stored blank as its default, ALL or SELF. It also throws if
    // the stored code is not one of the five.
    result.setScopeType(normalizeDataScopeType(role.getDataScopeType(), role.getRoleCode()));
    result.setOrgIds(sysRoleDataScopeOrgMapper.selectOrgIdsByRoleId(roleId));
    return result;
  }

  @Override
  @Transactional(rollbackFor = Exception.class)
  public boolean saveRolePermissions(Long roleId, List<Long> permissionIds) {
    // Any Exception rolls back the transaction, so the permission delete and the inserts below
    // apply together or not at all.
    Long currentTenantId = requireCurrentTenantId();
    SysRoleDTO targetRole = requireExistingRole(roleId, "角色不存在");
    // This check runs before the tenant check. A non-admin targeting another tenant's TENANT_ADMIN
    // role therefore gets this message rather than the cross-tenant one.
    if ("TENANT_ADMIN".equalsIgnoreCase(targetRole.getRoleCode())
        && !authScopeService.isCurrentPlatformAdmin()) {
      throw new IllegalArgumentException("租户管理员角色的权限只能由平台管理员修改");
    }
    ensureTenantAccessible(targetRole.getTenantId(), "禁止跨租户修改角色权限");

    // Non-admins may only grant permissions they hold themselves in the current tenant. For
    // example, a caller holding {1,2} who submits [1,3] fails on 3 before anything is deleted. A
    // null entry also fails here, because nulls were filtered from the caller's own set.
    if (!authScopeService.isCurrentPlatformAdmin()) {
      List<SysPermissionDTO> myPerms = sysPermissionService.listByUserId(requireCurrentUserId(), currentTenantId);
      Set<Long> myPermIds = myPerms.stream().map(SysPermissionDTO::getPermId).filter(Objects::nonNull).collect(Collectors.toSet());
      if (permissionIds != null) {
        for (Long permissionId : permissionIds) {
          if (!myPermIds.contains(permissionId)) {
            throw new IllegalArgumentException("越权分配权限: " + permissionId);
          }
        }
      }
    }

    // This is a full replace: all existing grants are removed. A null or empty list leaves the
    // role with no permissions.
    sysRolePermissionMapper.delete(new QueryWrapper<SysRolePermission>().eq("role_id", roleId));
    if (permissionIds != null) {
      for (Long permissionId : permissionIds) {
        if (permissionId == null) {
          continue;
        }
        SysRolePermission item = new SysRolePermission();
        item.setRoleId(roleId);
        item.setPermId(permissionId);
        sysRolePermissionMapper.insert(item);
      }
    }
    // Only user auth versions change here. Permission grants do not touch the tenant data-scope
    // version.
    authVersionService.invalidateUsersTenantAuth(sysUserRoleMapper.selectUserIdsByRoleId(roleId),
        targetRole.getTenantId());
    return true;
  }

  @Override
  @Transactional(rollbackFor = Exception.class)
  public boolean saveRoleDataScope(Long roleId, RoleDataScopeDTO dataScope) {
    SysRoleDTO role = requireExistingRole(roleId, "角色不存在");
    ensureTenantAccessible(role.getTenantId(), "禁止跨租户修改角色数据权限");
    // A null request is treated like a blank scope type: the role's default is stored and the org
    // list is empty.
    String scopeType = normalizeDataScopeType(dataScope == null ? null : dataScope.getScopeType(),
        role.getRoleCode());
    List<Long> orgIds = normalizeOrgIds(dataScope == null ? null : dataScope.getOrgIds());
    // CUSTOM needs at least one org, and every org must exist in the role's own tenant. Other
    // types skip org validation entirely.
    if (DATA_SCOPE_CUSTOM.equals(scopeType)) {
      if (orgIds.isEmpty()) {
        throw new IllegalArgumentException("自定义数据权限至少需要选择一个部门");
      }
      validateCustomScopeOrgIds(role.getTenantId(), orgIds);
    }

    // The entity carries only the id and the scope type. Under MyBatis-Plus's default field
    // strategy, null fields are left out of updateById.
    SysRole update = new SysRole();
    update.setRoleId(roleId);
    update.setDataScopeType(scopeType);
    sysRoleMapper.updateById(update);

    // Org rows are always cleared. Only CUSTOM writes them back, so other scope types keep no org
    // ids.
    sysRoleDataScopeOrgMapper.delete(new QueryWrapper<SysRoleDataScopeOrg>().eq("role_id", roleId));
    if (DATA_SCOPE_CUSTOM.equals(scopeType)) {
      for (Long orgId : orgIds) {
        SysRoleDataScopeOrg item = new SysRoleDataScopeOrg();
        item.setRoleId(roleId);
        item.setOrgId(orgId);
        sysRoleDataScopeOrgMapper.insert(item);
      }
    }
    authVersionService.invalidateUsersTenantAuth(sysUserRoleMapper.selectUserIdsByRoleId(roleId),
        role.getTenantId());
    dataScopeVersionService.invalidateTenantScope(role.getTenantId());
    return true;
  }

  @Override
  @Transactional(rollbackFor = Exception.class)
  public boolean bindUsers(Long roleId, List<Long> userIds) {
    // A null list returns at once, without loading the role or checking the tenant. An empty list
    // still runs the checks and the final scope invalidation.
    if (userIds == null) {
      return true;
    }
    SysRoleDTO role = requireExistingRole(roleId, "角色不存在");
    if (role.getRoleId() == null || role.getTenantId() == null) {
      throw new IllegalArgumentException("角色不存在");
    }
    ensureTenantAccessible(role.getTenantId(), "禁止跨租户绑定用户");
    for (Long userId : userIds) {
      if (userId == null) {
        continue;
      }
      // Any existing binding is removed first, so rebinding a user does not duplicate the row. If
      // the membership check then throws, the transaction undoes this delete and every earlier
      // insert in the loop.
      sysUserRoleMapper.physicalDelete(roleId, userId, role.getTenantId());
      if (!isUserInTenant(userId, role.getTenantId())) {
        throw new IllegalArgumentException("用户不属于角色所在租户: " + role.getTenantId());
      }
      SysUserRole userRole = new SysUserRole();
      userRole.setTenantId(role.getTenantId());
      userRole.setRoleId(roleId);
      userRole.setUserId(userId);
      sysUserRoleMapper.insert(userRole);
      // Each user's auth version is invalidated as that user is bound. The tenant scope is
      // invalidated once after the loop.
      authVersionService.invalidateUserTenantAuth(userId, role.getTenantId());
    }
    dataScopeVersionService.invalidateTenantScope(role.getTenantId());
    return true;
  }

  @Override
  @Transactional(rollbackFor = Exception.class)
  public boolean unbindUser(Long roleId, Long userId) {
    SysRoleDTO role = requireExistingRole(roleId, "角色不存在");
    if (role.getRoleId() == null || role.getTenantId() == null) {
      throw new IllegalArgumentException("角色不存在");
    }
    ensureTenantAccessible(role.getTenantId(), "禁止跨租户解绑用户");
    // Both invalidations run regardless of whether a binding row was actually deleted.
    sysUserRoleMapper.physicalDelete(roleId, userId, role.getTenantId());
    authVersionService.invalidateUserTenantAuth(userId, role.getTenantId());
    dataScopeVersionService.invalidateTenantScope(role.getTenantId());
    return true;
  }

  /**
   * 获取目标角色，不存在时抛出异常。
   */
  private SysRoleDTO requireExistingRole(Long roleId, String message) {
    // Only a null result counts as missing. Each caller passes its own message text.
    SysRoleDTO role = sysRoleService.findById(roleId);
    if (role == null) {
      throw new IllegalArgumentException(message);
    }
    return role;
  }

  /**
   * 校验当前调用者是否有权访问目标租户。
   */
  private void ensureTenantAccessible(Long targetTenantId, String message) {
    // Platform admins pass for any target, including a null tenant. For everyone else a missing
    // current tenant throws "Tenant ID required" before the target comparison, and a null target
    // is always refused.
    if (authScopeService.isCurrentPlatformAdmin()) {
      return;
    }
    Long currentTenantId = requireCurrentTenantId();
    if (targetTenantId != null && targetTenantId.equals(currentTenantId)) {
      return;
    }
    throw new IllegalArgumentException(message);
  }

  /**
   * 检查目标用户是否归属指定租户。
   */
  private boolean isUserInTenant(Long userId, Long tenantId) {
    // Membership comes from the user's tenant-user records. tenantId must be non-null here;
    // bindUsers ensures this by rejecting roles without a tenant.
    return sysTenantUserService.listByUserId(userId).stream()
        .anyMatch(item -> tenantId.equals(item.getTenantId()));
  }

  private Long requireCurrentTenantId() {
    Long tenantId = tenantProvider.getCurrentTenantId();
    if (tenantId == null) {
      throw new IllegalArgumentException("Tenant ID required");
    }
    return tenantId;
  }

  /**
   * A missing user raises an UNAUTHORIZED business error, whereas a missing tenant raises
   * IllegalArgumentException.
   */
  private Long requireCurrentUserId() {
    Long userId = userProvider.getCurrentUserId();
    if (userId == null) {
      throw new BusinessException(ErrorCodeEnum.UNAUTHORIZED);
    }
    return userId;
  }

  private String normalizeDataScopeType(String value, String roleCode) {
    // Input is trimmed and upper-cased before the check, so " dept_and_child " becomes
    // "DEPT_AND_CHILD". The error message shows the raw value.
    String normalized = value == null ? "" : value.trim().toUpperCase();
    if (normalized.isEmpty()) {
      return "TENANT_ADMIN".equalsIgnoreCase(roleCode) ? DATA_SCOPE_ALL : DATA_SCOPE_SELF;
    }
    if (!DATA_SCOPE_ALL.equals(normalized)
        && !DATA_SCOPE_SELF.equals(normalized)
        && !DATA_SCOPE_DEPT.equals(normalized)
        && !DATA_SCOPE_DEPT_AND_CHILD.equals(normalized)
        && !DATA_SCOPE_CUSTOM.equals(normalized)) {
      throw new IllegalArgumentException("不支持的数据权限类型: " + value);
    }
    return normalized;
  }

  private List<Long> normalizeOrgIds(List<Long> orgIds) {
    // Nulls are dropped and duplicates removed while keeping the first occurrence. For example [3,
    // null, 1, 3] becomes [3, 1]. The result is an unmodifiable list.
    return orgIds == null ? List.of() : orgIds.stream()
        .filter(Objects::nonNull)
        .collect(Collectors.collectingAndThen(Collectors.toCollection(LinkedHashSet::new), List::copyOf));
  }

  private void validateCustomScopeOrgIds(Long tenantId, List<Long> orgIds) {
    for (Long orgId : orgIds) {
      // Orgs are looked up one by one, and the first unknown or foreign id stops validation.
      SysOrgDTO org = sysOrgService.findById(orgId);
      if (org == null || org.getId() == null) {
        throw new IllegalArgumentException("部门不存在: " + orgId);
      }
      // Objects.equals makes a null tenant on either side count as a mismatch.
      if (!Objects.equals(tenantId, org.getTenantId())) {
        throw new IllegalArgumentException("部门不属于当前角色租户: " + orgId);
      }
    }
  }
}
