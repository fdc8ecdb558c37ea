/*
 * Serves permission rows as DTOs, with every create, read, update and delete call passed to the
 * MyBatis-Plus base service and each entity mapped through SysPermissionConvert. Listing by user
 * has two sources. A platform administrator working in tenant 0 gets every non-deleted permission,
 * in the same order findAll uses. Any other user gets whatever baseMapper.selectByUserId returns
 * for that user and tenant. listPermissionCodesByUserId is built on listByUserId and reduces its
 * result to a set of trimmed code strings.
 */
package com.garmeria.service.impl;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.garmeria.convert.SysPermissionConvert;
import com.garmeria.dto.SysPermissionDTO;
import com.garmeria.entity.SysPermission;
import com.garmeria.entity.SysUser;
import com.garmeria.mapper.SysPermissionMapper;
import com.garmeria.mapper.SysUserMapper;
import com.garmeria.service.SysPermissionService;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Service;

/**
 * 权限表(SysPermission)表服务实现类
 *
 * <p>sys_permission 为全局表（租户行忽略）；按用户查询的语句均不依赖 SecurityContext。</p>
 */
@Service
public class SysPermissionServiceImpl extends ServiceImpl<SysPermissionMapper, SysPermission> implements SysPermissionService {

    private final SysPermissionConvert sysPermissionConvert;
    private final SysUserMapper sysUserMapper;

    public SysPermissionServiceImpl(SysPermissionConvert sysPermissionConvert, SysUserMapper sysUserMapper) {
        this.sysPermissionConvert = sysPermissionConvert;
        this.sysUserMapper = sysUserMapper;
    }

    @Override
    public SysPermissionDTO findById(Serializable id) {
        return sysPermissionConvert.toDTO(super.getById(id));
    }

    @Override
    public List<SysPermissionDTO> findAll() {
        // Only rows with is_deleted = 0 are returned. They are sorted by sort_order and then by
        // perm_id, so rows with equal sort_order still come back in a fixed order.
        return sysPermissionConvert.toDTOList(super.list(new QueryWrapper<SysPermission>()
                .eq("is_deleted", 0).orderByAsc("sort_order").orderByAsc("perm_id")));
    }

    @Override
    public boolean create(SysPermissionDTO dto) {
        return super.save(sysPermissionConvert.toEntity(dto));
    }

    @Override
    public boolean update(SysPermissionDTO dto) {
        return super.updateById(sysPermissionConvert.toEntity(dto));
    }

    @Override
    public boolean deleteById(Serializable id) {
        return super.removeById(id);
    }

    @Override
    @SuppressWarnings("unchecked")
    public long countAll(Object queryWrapper) {
        // The caller must pass a MyBatis-Plus Wrapper for SysPermission; because the cast is
        // unchecked, any other object fails here with ClassCastException.
        return super.count((Wrapper<SysPermission>) queryWrapper);
    }

    /** 平台上下文（租户 0）下的平台管理员拥有全部权限，其余用户按角色授权查询 */
    @Override
    public List<SysPermissionDTO> listByUserId(Long userId, Long currentTenantId) {
        // A null user gives an immutable empty list, so listPermissionCodesByUserId then returns
        // an empty set.
        if (userId == null) {
            return List.of();
        }
        // Calling equals on a boxed zero keeps a null tenant id from throwing; a null tenant skips
        // the admin branch and goes to the role-based query.
        if (Long.valueOf(0L).equals(currentTenantId)) {
            SysUser user = sysUserMapper.selectByIdIgnoreTenant(userId);
            // A missing user, or an isPlatformAdmin that is null or false, falls through to the
            // role-based query below.
            if (user != null && Boolean.TRUE.equals(user.getIsPlatformAdmin())) {
                return sysPermissionConvert.toDTOList(baseMapper.selectList(new QueryWrapper<SysPermission>()
                        .eq("is_deleted", 0).orderByAsc("sort_order").orderByAsc("perm_id")));
            }
        }
        return sysPermissionConvert.toDTOList(baseMapper.selectByUserId(userId, currentTenantId));
    }

    @Override
    public Set<String> listPermissionCodesByUserId(Long userId, Long currentTenantId) {
        // LinkedHashSet drops duplicates and keeps the order of listByUserId. For example, codes "
        // a ", "a" and "" give just {"a"}: the blank one is skipped and the trimmed duplicate is
        // not added twice.
        Set<String> codes = new LinkedHashSet<>();
        for (SysPermissionDTO permission : listByUserId(userId, currentTenantId)) {
            if (permission.getCode() != null && !permission.getCode().isBlank()) {
                codes.add(permission.getCode().trim());
            }
        }
        return codes;
    }
}
