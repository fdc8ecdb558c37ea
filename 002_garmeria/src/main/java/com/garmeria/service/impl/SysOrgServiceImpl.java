/*
 * Manages organization rows that form a tree per tenant. Each row keeps an org_path of
 * slash-separated ids running from the top ancestor down to the node itself. Creating or
 * reparenting a node rebuilds its path from the parent's stored path, and a changed path is pushed
 * to all descendants by prefix replacement in one SQL update. Each successful create, update or
 * delete invalidates the data-scope version of the organization's tenant. listTree assembles a
 * tenant's live rows into nested DTOs.
 */
package com.garmeria.service.impl;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.garmeria.convert.SysOrgConvert;
import com.garmeria.dto.SysOrgDTO;
import com.garmeria.entity.SysOrg;
import com.garmeria.mapper.SysOrgMapper;
import com.garmeria.service.AuthScopeService;
import com.garmeria.service.DataScopeVersionService;
import com.garmeria.service.SysOrgService;
import com.garmeria.spi.GarmeRiaTenantProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.stereotype.Service;

/**
 * 组织(SysOrg)表服务实现类
 */
@Service
public class SysOrgServiceImpl extends ServiceImpl<SysOrgMapper, SysOrg> implements SysOrgService {

    private final SysOrgConvert sysOrgConvert;
    private final AuthScopeService authScopeService;
    private final DataScopeVersionService dataScopeVersionService;
    private final GarmeRiaTenantProvider tenantProvider;

    public SysOrgServiceImpl(SysOrgConvert sysOrgConvert,
                             AuthScopeService authScopeService,
                             DataScopeVersionService dataScopeVersionService,
                             GarmeRiaTenantProvider tenantProvider) {
        this.sysOrgConvert = sysOrgConvert;
        this.authScopeService = authScopeService;
        this.dataScopeVersionService = dataScopeVersionService;
        this.tenantProvider = tenantProvider;
    }

    /** 按ID查找 */
    @Override
    public SysOrgDTO findById(Serializable id) {
        return sysOrgConvert.toDTO(super.getById(id));
    }

    /** 查找全部 */
    @Override
    public List<SysOrgDTO> findAll() {
        return sysOrgConvert.toDTOList(super.list());
    }

    /** 创建，并维护 org_path */
    @Override
    public boolean create(SysOrgDTO dto) {
        SysOrg org = sysOrgConvert.toEntity(dto);
        // The path contains the node's own id, which exists only after the insert, so the row is
        // saved first and then patched.
        boolean saved = super.save(org);
        if (saved) {
            // The patch carries only the id and orgPath, so the second update exists to write the
            // path.
            SysOrg patch = new SysOrg();
            patch.setId(org.getId());
            patch.setOrgPath(buildOrgPath(org.getParentId(), org.getId()));
            super.updateById(patch);
            dataScopeVersionService.invalidateTenantScope(org.getTenantId());
        }
        return saved;
    }

    /** 修改，上级变化时重算本节点及下级的 org_path */
    @Override
    public boolean update(SysOrgDTO dto) {
        SysOrg org = sysOrgConvert.toEntity(dto);
        SysOrg old = org.getId() == null ? null : super.getById(org.getId());
        if (old == null) {
            // With no id or an unknown id, the update passes through as is, with no path rebuild
            // and no scope invalidation.
            return super.updateById(org);
        }
        // A DTO without parentId keeps the old parent, so the path is recomputed and written on
        // every update.
        Long parentId = org.getParentId() != null ? org.getParentId() : old.getParentId();
        String newPath = buildOrgPath(parentId, old.getId());
        org.setOrgPath(newPath);
        boolean updated = super.updateById(org);
        if (updated) {
            String oldPath = old.getOrgPath();
            // Descendants are rewritten only when the path really changed. For example, with old
            // path /1/5 and new path /2/5, descendant /1/5/9 matches the prefix /1/5/. substr from
            // position 5 keeps /9, giving /2/5/9. The trailing slash in the prefix keeps /1/50
            // from matching.
            if (oldPath != null && !oldPath.equals(newPath)) {
                // 下级路径前缀替换：新路径 + 旧路径之后的部分
                lambdaUpdate()
                        .setSql("org_path = {0} || substr(org_path, {1})", newPath, oldPath.length() + 1)
                        .likeRight(SysOrg::getOrgPath, oldPath + "/")
                        .update();
            }
            // The tenant comes from the stored row, not from the DTO.
            dataScopeVersionService.invalidateTenantScope(old.getTenantId());
        }
        return updated;
    }

    /** 按ID删除 */
    @Override
    public boolean deleteById(Serializable id) {
        // The row is read before removal so the tenant to invalidate is still known.
        SysOrg old = super.getById(id);
        boolean removed = super.removeById(id);
        if (removed && old != null) {
            dataScopeVersionService.invalidateTenantScope(old.getTenantId());
        }
        return removed;
    }

    /** 统计 */
    @Override
    @SuppressWarnings("unchecked")
    public long countAll(Object queryWrapper) {
        return super.count((Wrapper<SysOrg>) queryWrapper);
    }

    @Override
    public List<SysOrgDTO> listTree(Long tenantId) {
        // Only a platform administrator may choose another tenant. Everyone else, and an
        // administrator passing null, gets the current tenant; a null result drops the tenant
        // filter.
        Long targetTenantId = authScopeService.isCurrentPlatformAdmin() && tenantId != null
                ? tenantId : tenantProvider.getCurrentTenantId();
        List<SysOrg> rows = super.list(new LambdaQueryWrapper<SysOrg>()
                .eq(targetTenantId != null, SysOrg::getTenantId, targetTenantId)
                .eq(SysOrg::getIsDeleted, 0)
                .orderByAsc(SysOrg::getSortOrder)
                .orderByAsc(SysOrg::getId));
        // Each DTO gets a fresh children list before linking.
        Map<Long, SysOrgDTO> byId = new LinkedHashMap<>();
        for (SysOrgDTO dto : sysOrgConvert.toDTOList(rows)) {
            dto.setChildren(new ArrayList<>());
            byId.put(dto.getId(), dto);
        }
        List<SysOrgDTO> roots = new ArrayList<>();
        for (SysOrgDTO dto : byId.values()) {
            // A node becomes a root if its parent is missing from the loaded rows, such as a
            // deleted or other-tenant parent, or if it names itself. Children are linked in the
            // query order of sortOrder and then id, so siblings keep that order.
            SysOrgDTO parent = dto.getParentId() == null ? null : byId.get(dto.getParentId());
            if (parent != null && !Objects.equals(parent.getId(), dto.getId())) {
                parent.getChildren().add(dto);
            } else {
                roots.add(dto);
            }
        }
        return roots;
    }

    /** 上级路径 + "/" + 本节点ID；上级无路径时以 "/上级ID" 为前缀 */
    private String buildOrgPath(Long parentId, Long id) {
        // For example, parent 3 with path /1/3 and id 7 gives /1/3/7, and parent 3 with no stored
        // path gives /3/7. A parentId that is null, 0 or unknown gives /7.
        SysOrg parent = parentId == null || parentId == 0L ? null : super.getById(parentId);
        if (parent == null) {
            return "/" + id;
        }
        String parentPath = parent.getOrgPath() != null ? parent.getOrgPath() : "/" + parent.getId();
        return parentPath + "/" + id;
    }
}
