/*
 * Keeps tenant records and the data that hangs off each tenant, converting between SysTenant rows
 * and DTOs with sysTenantConvert. createTenantWithAdmin builds a new tenant in one transaction:
 * the tenant row, a root org, a TENANT_ADMIN role given the permissions listed in a system
 * parameter, and an admin user linked to both. removeById undoes this in the reverse direction,
 * ending with the tenant row itself. update and removeById end in invalidateTenantAuth, which
 * passes the tenant's user IDs to authVersionService so their tenant authorization is rebuilt.
 */
package com.garmeria.service.impl;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.garmeria.convert.SysTenantConvert;
import com.garmeria.dto.CreateTenantDTO;
import com.garmeria.dto.PageResult;
import com.garmeria.dto.SysTenantDTO;
import com.garmeria.entity.BaseEntity;
import com.garmeria.entity.SysOrg;
import com.garmeria.entity.SysPermission;
import com.garmeria.entity.SysRole;
import com.garmeria.entity.SysRolePermission;
import com.garmeria.entity.SysTenant;
import com.garmeria.entity.SysTenantUser;
import com.garmeria.entity.SysUser;
import com.garmeria.entity.SysUserRole;
import com.garmeria.mapper.DeviceMapper;
import com.garmeria.mapper.SysOrgMapper;
import com.garmeria.mapper.SysPermissionMapper;
import com.garmeria.mapper.SysRoleMapper;
import com.garmeria.mapper.SysRolePermissionMapper;
import com.garmeria.mapper.SysTenantMapper;
import com.garmeria.mapper.SysTenantUserMapper;
import com.garmeria.mapper.SysUserMapper;
import com.garmeria.mapper.SysUserRoleMapper;
import com.garmeria.service.AuthVersionService;
import com.garmeria.service.SysParamService;
import com.garmeria.service.SysTenantService;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * (SysTenant)表服务实现类
 *
 */
@Service
public class SysTenantServiceImpl extends ServiceImpl<SysTenantMapper, SysTenant> implements SysTenantService {

    private final SysUserMapper sysUserMapper;
    private final SysRoleMapper sysRoleMapper;
    private final SysOrgMapper sysOrgMapper;
    private final SysPermissionMapper sysPermissionMapper;
    private final SysParamService sysParamService;
    private final SysUserRoleMapper sysUserRoleMapper;
    private final SysRolePermissionMapper sysRolePermissionMapper;
    private final SysTenantUserMapper sysTenantUserMapper;
    /**
     * Used only to hash the initial admin password in createTenantWithAdmin, so no plain password
     * is stored.
     */
    private final PasswordEncoder passwordEncoder;
    private final DeviceMapper deviceMapper;
    private final SysTenantConvert sysTenantConvert;
    /**
     * Given the user IDs whose authorization for a tenant must be refreshed after that tenant
     * changes.
     */
    private final AuthVersionService authVersionService;

    public SysTenantServiceImpl(SysUserMapper sysUserMapper,
                                SysRoleMapper sysRoleMapper,
                                SysOrgMapper sysOrgMapper,
                                SysPermissionMapper sysPermissionMapper,
                                SysParamService sysParamService,
                                SysUserRoleMapper sysUserRoleMapper,
                                SysRolePermissionMapper sysRolePermissionMapper,
                                SysTenantUserMapper sysTenantUserMapper,
                                PasswordEncoder passwordEncoder,
                                DeviceMapper deviceMapper,
                                SysTenantConvert sysTenantConvert,
                                AuthVersionService authVersionService) {
        this.sysUserMapper = sysUserMapper;
        this.sysRoleMapper = sysRoleMapper;
        this.sysOrgMapper = sysOrgMapper;
        this.sysPermissionMapper = sysPermissionMapper;
        this.sysParamService = sysParamService;
        this.sysUserRoleMapper = sysUserRoleMapper;
        this.sysRolePermissionMapper = sysRolePermissionMapper;
        this.sysTenantUserMapper = sysTenantUserMapper;
        this.passwordEncoder = passwordEncoder;
        this.deviceMapper = deviceMapper;
        this.sysTenantConvert = sysTenantConvert;
        this.authVersionService = authVersionService;
    }

    // ── 标准方法 ────────────────────────

    /** 按ID查找 */
    @Override
    public SysTenantDTO findById(Serializable id) {
        return sysTenantConvert.toDTO(super.getById(id));
    }

    /** 查找全部 */
    public List<SysTenantDTO> findAll() {
        return sysTenantConvert.toDTOList(super.list());
    }

    /** 创建 */
    @Override
    public boolean create(SysTenantDTO dto) {
        return super.save(sysTenantConvert.toEntity(dto));
    }

    /** 修改 */
    @Override
    public boolean update(SysTenantDTO dto) {
        // Invalidation runs only when a row was actually updated and the DTO carries an id.
        // Passing null as the user list makes invalidateTenantAuth read the tenant's current
        // members itself.
        boolean updated = super.updateById(sysTenantConvert.toEntity(dto));
        if (updated && dto != null && dto.getId() != null) {
            invalidateTenantAuth(dto.getId(), null);
        }
        return updated;
    }

    /** 按ID删除（级联清理租户数据） */
    @Override
    public boolean deleteById(Serializable id) {
        // Delegates to the overridden removeById below, so the cascading cleanup runs rather than
        // a bare single-row delete.
        return removeById(id);
    }

    /** 统计 */
    public long countAll(Object queryWrapper) {
        // The argument is cast unchecked, so anything that is not a Wrapper fails with
        // ClassCastException.
        return super.count((Wrapper<SysTenant>) queryWrapper);
    }

    /** 分页 */
    @Override
    public PageResult<List<SysTenantDTO>> page(Integer pageNumber, Integer pageSize, String tenantName, String tenantCode) {
        // 1. 构造分页对象
        Page<SysTenant> page = new Page<>(pageNumber, pageSize);

        // 2. 构造查询条件
        LambdaQueryWrapper<SysTenant> wrapper = new LambdaQueryWrapper<>();
        // A null or empty name adds no filter. Each filter is a SQL LIKE on part of the value, so
        // "ab" matches "Grab". When both filters are given they are combined with AND.
        if (tenantName != null && !tenantName.isEmpty()) {
            wrapper.like(SysTenant::getTenantName, tenantName);
        }
        if (tenantCode != null && !tenantCode.isEmpty()) {
            wrapper.like(SysTenant::getTenantCode, tenantCode);
        }
        // 3. 排序：按创建时间倒序
        wrapper.orderByDesc(BaseEntity::getCreatedAt);

        // 4. 执行分页查询
        IPage<SysTenant> result = baseMapper.selectPage(page, wrapper);

        // 5. 转换结果并封装返回
        PageResult<List<SysTenantDTO>> pageResult = new PageResult<>();
        // The total comes from the page query's count of all matching rows, not from the size of
        // this page.
        pageResult.setTotal(result.getTotal());
        List<SysTenantDTO> dtoList = sysTenantConvert.toDTOList(result.getRecords());
        pageResult.setRecords(dtoList);
        return pageResult;
    }

    /**
     * 删除租户
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean removeById(Serializable id) {
        // The cast requires a Long id. Any other Serializable throws ClassCastException before
        // anything is deleted.
        Long tenantId = (Long) id;
        // 1. 查询该租户下的所有租户用户关系
        List<SysTenantUser> tenantUsers = sysTenantUserMapper.selectList(
                new LambdaQueryWrapper<SysTenantUser>().eq(SysTenantUser::getTenantId, tenantId)
        );
        // The user IDs are captured before step 6 deletes the link rows. They are needed later
        // both for the orphan-user check and for auth invalidation, and the links could not be
        // queried then.
        List<Long> userIds = tenantUsers.stream().map(SysTenantUser::getUserId).collect(Collectors.toList());
        // 2. 查询该租户下的所有角色
        List<SysRole> roles = sysRoleMapper.selectList(
                new LambdaQueryWrapper<SysRole>().eq(BaseEntity::getTenantId, tenantId)
        );
        // The role IDs are taken now because the role rows are flagged as deleted in step 4. The
        // permission links are removed by these IDs.
        List<Long> roleIds = roles.stream().map(SysRole::getRoleId).collect(Collectors.toList());
        // 3. 删除角色与权限关联 (SysRolePermission)
        if (roleIds != null && !roleIds.isEmpty()) {
            // Skipped when the tenant has no roles, so no IN clause is built from an empty list.
            sysRolePermissionMapper.delete(new QueryWrapper<SysRolePermission>().in("role_id", roleIds));
        }
        // 4. 删除角色 (SysRole) - 逻辑删除
        SysRole roleUpdate = new SysRole();
        // Only the deleted flag is set on the update template. The update therefore marks every
        // role of the tenant without touching their other columns.
        roleUpdate.setIsDeleted(1);
        sysRoleMapper.update(roleUpdate, new LambdaQueryWrapper<SysRole>().eq(BaseEntity::getTenantId, tenantId));

        // 5. 删除组织 (SysOrg) - 逻辑删除
        SysOrg orgUpdate = new SysOrg();
        orgUpdate.setIsDeleted(1);
        sysOrgMapper.update(orgUpdate, new LambdaQueryWrapper<SysOrg>().eq(SysOrg::getTenantId, tenantId));

        // 6. 删除租户用户关系 (SysTenantUser)
        sysTenantUserMapper.delete(new LambdaQueryWrapper<SysTenantUser>().eq(SysTenantUser::getTenantId, tenantId));

        // 7. 删除用户角色关联 (SysUserRole) - 该租户下的
        sysUserRoleMapper.delete(new QueryWrapper<SysUserRole>().eq("tenant_id", tenantId));
        // Each user is checked after this tenant's links are gone. For example, a user linked to
        // tenants 5 and 7 still counts 1 when tenant 5 is removed and is kept. A user linked only
        // to tenant 5 counts 0 and is deleted.
        if (userIds != null && !userIds.isEmpty()) {
            for (Long userId : userIds) {
                Long count = sysTenantUserMapper.selectCount(new LambdaQueryWrapper<SysTenantUser>().eq(SysTenantUser::getUserId, userId));
                if (count == 0) {
                    // 用户已无其他租户关联，执行删除
                    sysUserMapper.deleteById(userId);
                }
            }
        }

        // 8. 最后删除租户本身
        boolean removed = super.removeById(id);
        // The IDs captured earlier are passed because the tenant-user rows no longer exist to be
        // looked up.
        if (removed) {
            invalidateTenantAuth(tenantId, userIds);
        }
        return removed;
    }

    /**
     * 创建租户并初始化管理员
     * 业务逻辑：创建租户 -> 创建根组织 -> 创建管理员角色并授权默认菜单 -> 创建默认管理员用户并分配角色
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Long createTenantWithAdmin(CreateTenantDTO dto) {
        // 校验租户编码唯一性
        if (this.getBaseMapper().selectCount(new LambdaQueryWrapper<SysTenant>().eq(SysTenant::getTenantCode, dto.getTenantCode())) > 0) {
            // Checked before any insert. Throwing here, or anywhere later, rolls back the whole
            // creation because rollbackFor covers every Exception.
            throw new RuntimeException("租户编码已存在：" + dto.getTenantCode());
        }

        // 1. 创建租户
        SysTenant tenant = new SysTenant();
        tenant.setTenantCode(dto.getTenantCode());
        tenant.setTenantName(dto.getTenantName());
        tenant.setContactName(dto.getContactName());
        tenant.setContactPhone(dto.getContactPhone());
        tenant.setRemark(dto.getRemark());
        tenant.setExpireTime(dto.getExpireTime());
        tenant.setStatus(1);
        this.save(tenant);
        // The generated id is read back from the entity after save. The org, role and links below
        // depend on it.
        Long tenantId = tenant.getId();

        // 2. 创建根组织
        SysOrg rootOrg = new SysOrg();
        rootOrg.setTenantId(tenantId);
        rootOrg.setOrgName(dto.getTenantName());
        // The org code is derived from the tenant code, e.g. "acme" gives "acme_ROOT".
        rootOrg.setOrgCode(dto.getTenantCode() + "_ROOT");
        rootOrg.setParentId(null); // 顶级
        rootOrg.setStatus(1);
        sysOrgMapper.insert(rootOrg);
        Long orgId = rootOrg.getId();

        // 3. 创建“租户管理员”角色
        SysRole adminRole = new SysRole();
        adminRole.setTenantId(tenantId);
        adminRole.setRoleCode("TENANT_ADMIN");
        adminRole.setRoleName("租户管理员");
        adminRole.setStatus(1);
        adminRole.setRemark("系统自动初始化的租户管理员角色");
        sysRoleMapper.insert(adminRole);
        Long roleId = adminRole.getRoleId();

        // 4. 按系统参数中配置的菜单编码（逗号分隔）为管理员角色授权
        String menuCodes = sysParamService.getParamValue("tenant.init.default.menu.codes", "");

        if (menuCodes != null && !menuCodes.trim().isEmpty()) {
            // Each entry is trimmed, so " sys:user , sys:role " yields two codes. A code with no
            // matching permission simply produces no link.
            List<String> codes = Arrays.stream(menuCodes.split(",")).map(String::trim).toList();
            List<SysPermission> perms = sysPermissionMapper.selectList(new LambdaQueryWrapper<SysPermission>().in(SysPermission::getCode, codes));
            if (!perms.isEmpty()) {
                for (SysPermission p : perms) {
                    SysRolePermission rp = new SysRolePermission();
                    rp.setRoleId(roleId);
                    rp.setPermId(p.getPermId());
                    sysRolePermissionMapper.insert(rp);
                }
            }
        }

        // 5. 创建管理员用户
        String username = "admin_" + dto.getTenantCode(); // 默认用户名 admin_{code}
        // 检查用户名是否冲突
        if (sysUserMapper.selectCount(new LambdaQueryWrapper<SysUser>().eq(SysUser::getUsername, username)) > 0) {
            throw new RuntimeException("管理员用户名已存在：" + username);
        }

        String defaultPwd = sysParamService.getParamValue("tenant.init.default.password", null);
        // A missing or blank initial password aborts the creation instead of creating an admin
        // that cannot log in.
        if (defaultPwd == null || defaultPwd.isBlank()) {
            throw new RuntimeException("未配置新建租户管理员的初始密码：tenant.init.default.password");
        }

        SysUser user = new SysUser();
        user.setUsername(username);
        user.setDisplayName(dto.getTenantName() + "管理员");
        user.setPasswordHash(passwordEncoder.encode(defaultPwd));
        // Flag value 1 makes the admin change the shared initial password.
        user.setPwdResetRequired(1); // 初始化强制重置密码
        user.setStatus(1);
        user.setIsPlatformAdmin(false); // 非平台管理员
        sysUserMapper.insert(user);
        Long userId = user.getUserId();

        // 6. 关联用户与角色
        SysUserRole ur = new SysUserRole();
        ur.setTenantId(tenantId);
        ur.setUserId(userId);
        ur.setRoleId(roleId);
        // Ties the admin to the new role within this tenant only.
        sysUserRoleMapper.insert(ur);

        // 7. 关联用户与租户组织
        SysTenantUser tu = new SysTenantUser();
        tu.setUserId(userId);
        tu.setTenantId(tenantId);
        tu.setOrgId(orgId);
        tu.setStatus(1);
        // Places the admin in the root org created above.
        sysTenantUserMapper.insert(tu);

        return tenantId;
    }

    /**
     * Does nothing for a null tenant id. A null candidate list is replaced by the tenant's current
     * member IDs, with nulls and duplicates removed. A non-null list, including an empty one, is
     * passed on as given.
     */
    private void invalidateTenantAuth(Long tenantId, List<Long> candidateUserIds) {
        if (tenantId == null) {
            return;
        }
        List<Long> userIds = candidateUserIds;
        if (userIds == null) {
            userIds = sysTenantUserMapper.selectList(new LambdaQueryWrapper<SysTenantUser>()
                            .eq(SysTenantUser::getTenantId, tenantId))
                    .stream()
                    .map(SysTenantUser::getUserId)
                    .filter(Objects::nonNull)
                    .distinct()
                    .toList();
        }
        authVersionService.invalidateUsersTenantAuth(userIds, tenantId);
    }
}
