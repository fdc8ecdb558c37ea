/*
 * Provides user create, read, update and delete over the user table through MyBatis-Plus,
 * converting entities to and from DTOs with SysUserConvert. The create, update, save and
 * updateById methods each run validateUniqueUsername before writing, which throws if another row
 * already holds the same username. listUsersByTenant first reads tenant membership rows limited by
 * tenant, an optional org and the current user's data scope. It then loads the matching users and
 * sets each one's org from its membership row.
 */
package com.garmeria.service.impl;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.garmeria.convert.SysUserConvert;
import com.garmeria.dto.SysUserDTO;
import com.garmeria.entity.SysTenantUser;
import com.garmeria.entity.SysUser;
import com.garmeria.mapper.SysTenantUserMapper;
import com.garmeria.mapper.SysUserMapper;
import com.garmeria.service.SysUserService;
import com.garmeria.service.support.DataScopeQueryHelper;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.stereotype.Service;

/**
 * 用户表(SysUser)表服务实现类
 *
 */
@Service
public class SysUserServiceImpl extends ServiceImpl<SysUserMapper, SysUser> implements SysUserService {

    private final SysUserConvert sysUserConvert;
    private final SysTenantUserMapper sysTenantUserMapper;
    private final DataScopeQueryHelper dataScopeQueryHelper;

    public SysUserServiceImpl(SysUserConvert sysUserConvert, SysTenantUserMapper sysTenantUserMapper, DataScopeQueryHelper dataScopeQueryHelper) {
        this.sysUserConvert = sysUserConvert;
        this.sysTenantUserMapper = sysTenantUserMapper;
        this.dataScopeQueryHelper = dataScopeQueryHelper;
    }

    // ── 标准方法 ────────────────────────

    /** 按ID查找 */
    @Override
    public SysUserDTO findById(Serializable id) {
        return sysUserConvert.toDTO(super.getById(id));
    }

    /** 查找全部 */
    @Override
    public List<SysUserDTO> findAll() {
        return sysUserConvert.toDTOList(super.list());
    }

    /** 创建 */
    @Override
    public boolean create(SysUserDTO dto) {
        SysUser user = sysUserConvert.toEntity(dto);
        // Calls super.save rather than the overridden save below, so the username check runs only
        // once per create.
        validateUniqueUsername(user);
        return super.save(user);
    }

    /** 修改 */
    @Override
    public boolean update(SysUserDTO dto) {
        SysUser user = sysUserConvert.toEntity(dto);
        // When the DTO carries a userId, the check leaves that row out, so keeping an unchanged
        // username passes.
        validateUniqueUsername(user);
        return super.updateById(user);
    }

    /** 按ID删除 */
    @Override
    public boolean deleteById(Serializable id) {
        return super.removeById(id);
    }

    /** 统计 */
    public long countAll(Object queryWrapper) {
        // Callers must pass a MyBatis-Plus Wrapper; any other object fails the cast with a
        // ClassCastException.
        return super.count((Wrapper<SysUser>) queryWrapper);
    }

    @Override
    public List<SysUserDTO> listUsersByRoleId(Long roleId) {
        return sysUserConvert.toDTOList(baseMapper.selectUsersByRoleId(roleId));
    }

    @Override
    public SysUserDTO getByIdIgnoreTenant(Long userId) {
        return sysUserConvert.toDTO(baseMapper.selectByIdIgnoreTenant(userId));
    }

    @Override
    public List<SysUserDTO> listUsersByTenant(Long tenantId, Long orgId) {
        // 按租户（及组织）查询成员关系，并应用当前用户的数据范围
        LambdaQueryWrapper<SysTenantUser> membershipQuery = new LambdaQueryWrapper<SysTenantUser>()
                .eq(SysTenantUser::getTenantId, tenantId)
                .orderByAsc(SysTenantUser::getUserId);
        // A null orgId leaves the org out of the filter, so members of every org in the tenant are
        // returned.
        if (orgId != null) {
            membershipQuery.eq(SysTenantUser::getOrgId, orgId);
        }
        // The scope restriction is added to the userId column and must be in place before
        // selectList runs.
        dataScopeQueryHelper.applyCurrentScope(membershipQuery, tenantId, SysTenantUser::getUserId);
        List<SysTenantUser> memberships = sysTenantUserMapper.selectList(membershipQuery);
        if (memberships == null || memberships.isEmpty()) {
            return List.of();
        }

        // putIfAbsent keeps the org of the first membership row seen per user. For example, rows
        // (user 5, org 10) then (user 5, org 20) map user 5 to org 10, and user 5 appears once in
        // userIds.
        Map<Long, Long> orgIdByUserId = new LinkedHashMap<>();
        List<Long> userIds = memberships.stream()
                .map(membership -> {
                    if (membership.getUserId() != null) {
                        orgIdByUserId.putIfAbsent(membership.getUserId(), membership.getOrgId());
                    }
                    return membership.getUserId();
                })
                .filter(Objects::nonNull)
                .distinct()
                .toList();
        // All membership rows may have a null userId, so this returns early instead of issuing an
        // empty IN query.
        if (userIds.isEmpty()) {
            return List.of();
        }

        List<SysUser> users = baseMapper.selectList(new LambdaQueryWrapper<SysUser>()
                .in(SysUser::getUserId, userIds)
                .orderByAsc(SysUser::getUserId));
        // Each user's orgId is replaced by the one from its membership row. Every loaded user's id
        // is a key in the map, though its org value may be null.
        users.forEach(user -> user.setOrgId(orgIdByUserId.get(user.getUserId())));
        return sysUserConvert.toDTOList(users);
    }

    @Override
    public boolean save(SysUser entity) {
        // The inherited generic save path gets the same username check as create.
        validateUniqueUsername(entity);
        return super.save(entity);
    }

    @Override
    public boolean updateById(SysUser entity) {
        validateUniqueUsername(entity);
        return super.updateById(entity);
    }

    /**
     * Counts rows with the same username, other than the user's own row when userId is set. For
     * example, user 7 renaming to a name held by user 9 makes the count 1 and throws. A null
     * username skips the check.
     */
    private void validateUniqueUsername(SysUser user) {
        if (user.getUsername() == null) {
            return;
        }
        LambdaQueryWrapper<SysUser> query = new LambdaQueryWrapper<SysUser>()
                .eq(SysUser::getUsername, user.getUsername());
        if (user.getUserId() != null) {
            query.ne(SysUser::getUserId, user.getUserId());
        }
        if (super.count(query) > 0) {
            throw new IllegalArgumentException("用户名[" + user.getUsername() + "]已存在");
        }
    }
}
