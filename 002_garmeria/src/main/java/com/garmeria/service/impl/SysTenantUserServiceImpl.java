/*
 * Maintains the rows that link a user to a tenant and to an org inside that tenant, converting
 * rows with sysTenantUserConvert. listByUserId adds each row's org name from SysOrg before
 * conversion. saveTenantUser and syncMemberships are the write paths with side effects. After
 * changing rows they tell authVersionService to drop the user's auth for each touched tenant, and
 * dataScopeVersionService to drop that tenant's data scope.
 */
package com.garmeria.service.impl;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.garmeria.convert.SysTenantUserConvert;
import com.garmeria.dto.SysTenantUserDTO;
import com.garmeria.entity.SysOrg;
import com.garmeria.entity.SysTenantUser;
import com.garmeria.mapper.SysOrgMapper;
import com.garmeria.mapper.SysTenantUserMapper;
import com.garmeria.service.AuthVersionService;
import com.garmeria.service.DataScopeVersionService;
import com.garmeria.service.SysTenantUserService;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * (SysTenantUser)表服务实现类
 *
 */
@Service
public class SysTenantUserServiceImpl extends ServiceImpl<SysTenantUserMapper, SysTenantUser> implements SysTenantUserService {

    /**
     * Only read, to look up org names for listByUserId.
     */
    private final SysOrgMapper sysOrgMapper;
    private final SysTenantUserConvert sysTenantUserConvert;
    private final AuthVersionService authVersionService;
    /**
     * Told about every tenant whose memberships change, so that tenant's data scope is recomputed.
     */
    private final DataScopeVersionService dataScopeVersionService;

    public SysTenantUserServiceImpl(SysOrgMapper sysOrgMapper,
                                    SysTenantUserConvert sysTenantUserConvert,
                                    AuthVersionService authVersionService,
                                    DataScopeVersionService dataScopeVersionService) {
        this.sysOrgMapper = sysOrgMapper;
        this.sysTenantUserConvert = sysTenantUserConvert;
        this.authVersionService = authVersionService;
        this.dataScopeVersionService = dataScopeVersionService;
    }

    // ── 标准方法 ────────────────────────

    /** 按ID查找 */
    @Override
    public SysTenantUserDTO findById(Serializable id) {
        return sysTenantUserConvert.toDTO(super.getById(id));
    }

    /** 查找全部 */
    public List<SysTenantUserDTO> findAll() {
        return sysTenantUserConvert.toDTOList(super.list());
    }

    /** 创建 */
    @Override
    public boolean create(SysTenantUserDTO dto) {
        return super.save(sysTenantUserConvert.toEntity(dto));
    }

    /** 修改 */
    @Override
    public boolean update(SysTenantUserDTO dto) {
        return super.updateById(sysTenantUserConvert.toEntity(dto));
    }

    /** 按ID删除 */
    public boolean deleteById(Serializable id) {
        return super.removeById(id);
    }

    /** 统计 */
    public long countAll(Object queryWrapper) {
        // The argument is cast unchecked; a non-Wrapper argument throws ClassCastException.
        return super.count((Wrapper<SysTenantUser>) queryWrapper);
    }

    // ── 业务方法 ──────────────────────────────────────────────────

    @Override
    public List<SysTenantUserDTO> listByUserId(Long userId) {
        // Runs one extra org lookup per row that has an org.
        List<SysTenantUser> list = this.list(new LambdaQueryWrapper<SysTenantUser>().eq(SysTenantUser::getUserId, userId));
        if (list != null && !list.isEmpty()) {
            for (SysTenantUser tenantUser : list) {
                // Rows with no org keep orgName unset. The same happens when the org id points to
                // no existing org.
                if (tenantUser.getOrgId() == null) {
                    continue;
                }
                SysOrg org = sysOrgMapper.selectById(tenantUser.getOrgId());
                if (org != null) {
                    tenantUser.setOrgName(org.getOrgName());
                }
            }
        }
        return sysTenantUserConvert.toDTOList(list);
    }

    /**
     * Works as an upsert keyed on user and tenant. An existing row has only its org changed, while
     * a new row is saved with just the three ids.
     */
    public void saveTenantUser(Long userId, Long tenantId, Long orgId) {
        // 检查租户下是否已有该用户的关联记录，有则更新部门，无则新建
        LambdaQueryWrapper<SysTenantUser> query = new LambdaQueryWrapper<SysTenantUser>()
                .eq(SysTenantUser::getUserId, userId)
                .eq(SysTenantUser::getTenantId, tenantId);
        SysTenantUser tu = this.getOne(query);
        if (tu != null) {
            tu.setOrgId(orgId);
            this.updateById(tu);
        } else {
            tu = new SysTenantUser();
            tu.setUserId(userId);
            tu.setTenantId(tenantId);
            tu.setOrgId(orgId);
            this.save(tu);
        }
        // Both branches invalidate, because either one can change the user's org and so the
        // tenant's data scope.
        authVersionService.invalidateUserTenantAuth(userId, tenantId);
        dataScopeVersionService.invalidateTenantScope(tenantId);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void syncMemberships(Long userId, List<SysTenantUserDTO> memberships) {
        // A null user id changes nothing and invalidates nothing.
        if (userId == null) {
            return;
        }

        // The current tenants are collected before the delete, so tenants the user is leaving are
        // also invalidated.
        Set<Long> affectedTenantIds = new HashSet<>();
        this.list(new LambdaQueryWrapper<SysTenantUser>().eq(SysTenantUser::getUserId, userId))
                .stream()
                .map(SysTenantUser::getTenantId)
                .filter(Objects::nonNull)
                .forEach(affectedTenantIds::add);

        // Replaces all memberships: every existing row for the user is deleted, and the given list
        // is reinserted. For example, old tenants {1,2} and new {2,3} leave rows for 2 and 3, and
        // invalidate tenants 1, 2 and 3.
        this.baseMapper.delete(new LambdaQueryWrapper<SysTenantUser>()
                .eq(SysTenantUser::getUserId, userId));

        if (memberships != null && !memberships.isEmpty()) {
            Set<Long> changedTenantIds = new HashSet<>();
            for (SysTenantUserDTO dto : memberships) {
                // Entries with no tenant id are skipped. For a repeated tenant only the first
                // entry is saved, because a second add to the set returns false.
                if (dto.getTenantId() == null || !changedTenantIds.add(dto.getTenantId())) {
                    continue;
                }
                affectedTenantIds.add(dto.getTenantId());
                SysTenantUser entity = sysTenantUserConvert.toEntity(dto);
                // The user id is forced to the method argument, so a different id inside the DTO
                // is ignored.
                entity.setUserId(userId);
                this.save(entity);
            }
        }

        for (Long tenantId : affectedTenantIds) {
            authVersionService.invalidateUserTenantAuth(userId, tenantId);
            dataScopeVersionService.invalidateTenantScope(tenantId);
        }
    }
}
