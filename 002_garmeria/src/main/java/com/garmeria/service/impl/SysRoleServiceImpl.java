/*
 * Role create, read, update and delete calls go to the MyBatis-Plus base service, with
 * SysRoleConvert mapping between DTOs and entities. Deletion is the one operation that touches
 * several tables. Inside one transaction it clears the role's rows from the role-permission,
 * user-role and role-data-scope-org link tables, and only then removes the role row itself.
 * listPermissionIdsByRoleId reads permission ids through the role-permission mapper.
 */
package com.garmeria.service.impl;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.garmeria.convert.SysRoleConvert;
import com.garmeria.dto.SysRoleDTO;
import com.garmeria.entity.SysRole;
import com.garmeria.entity.SysRoleDataScopeOrg;
import com.garmeria.entity.SysRolePermission;
import com.garmeria.entity.SysUserRole;
import com.garmeria.mapper.SysRoleDataScopeOrgMapper;
import com.garmeria.mapper.SysRoleMapper;
import com.garmeria.mapper.SysRolePermissionMapper;
import com.garmeria.mapper.SysUserRoleMapper;
import com.garmeria.service.SysRoleService;

import java.io.Serializable;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 角色表(SysRole)表服务实现类
 */
@Service
public class SysRoleServiceImpl extends ServiceImpl<SysRoleMapper, SysRole> implements SysRoleService {

    private final SysRoleConvert sysRoleConvert;
    private final SysRolePermissionMapper sysRolePermissionMapper;
    private final SysUserRoleMapper sysUserRoleMapper;
    private final SysRoleDataScopeOrgMapper sysRoleDataScopeOrgMapper;

    public SysRoleServiceImpl(SysRoleConvert sysRoleConvert,
                              SysRolePermissionMapper sysRolePermissionMapper,
                              SysUserRoleMapper sysUserRoleMapper,
                              SysRoleDataScopeOrgMapper sysRoleDataScopeOrgMapper) {
        this.sysRoleConvert = sysRoleConvert;
        this.sysRolePermissionMapper = sysRolePermissionMapper;
        this.sysUserRoleMapper = sysUserRoleMapper;
        this.sysRoleDataScopeOrgMapper = sysRoleDataScopeOrgMapper;
    }

    @Override
    public SysRoleDTO findById(Serializable id) {
        return sysRoleConvert.toDTO(super.getById(id));
    }

    @Override
    public List<SysRoleDTO> findAll() {
        return sysRoleConvert.toDTOList(super.list());
    }

    @Override
    public boolean create(SysRoleDTO dto) {
        return super.save(sysRoleConvert.toEntity(dto));
    }

    @Override
    public boolean update(SysRoleDTO dto) {
        // updateById matches on the converted entity's id and returns false when no row has that
        // id.
        return super.updateById(sysRoleConvert.toEntity(dto));
    }

    /** 删除角色，并清理其权限、用户、自定义数据范围绑定 */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean deleteById(Serializable id) {
        // Link rows are deleted by role_id before the role row. Because rollbackFor is
        // Exception.class, checked exceptions also roll back, so a failure in any step undoes the
        // earlier deletes.
        sysRolePermissionMapper.delete(new QueryWrapper<SysRolePermission>().eq("role_id", id));
        sysUserRoleMapper.delete(new QueryWrapper<SysUserRole>().eq("role_id", id));
        sysRoleDataScopeOrgMapper.delete(new QueryWrapper<SysRoleDataScopeOrg>().eq("role_id", id));
        // Returns false when no role row had this id; no exception is thrown, so the link
        // deletions above are still committed.
        return super.removeById(id);
    }

    @Override
    @SuppressWarnings("unchecked")
    public long countAll(Object queryWrapper) {
        // The caller must pass a Wrapper for SysRole, or the unchecked cast fails with
        // ClassCastException.
        return super.count((Wrapper<SysRole>) queryWrapper);
    }

    @Override
    public List<Long> listPermissionIdsByRoleId(Long roleId) {
        return sysRolePermissionMapper.selectPermIdsByRoleId(roleId);
    }
}
