/*
 * Manages the global permission list and serves it from one Redis entry that holds the whole list
 * as JSON. The list can be shaped into sorted trees, either for all permissions or for those the
 * current user holds in the current tenant. Create, update and delete first require the current
 * user to be a platform administrator. Update and delete find the users who hold the permission
 * through a role, grouped by the role's tenant, and invalidate their authorization version per
 * tenant. Each write path drops the cached list so the next read reloads it from the database.
 */
package com.garmeria.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garmeria.common.RedisKeys;
import com.garmeria.common.exception.BusinessException;
import com.garmeria.common.exception.ErrorCodeEnum;
import com.garmeria.dto.PermissionNode;
import com.garmeria.dto.SysPermissionDTO;
import com.garmeria.entity.SysRole;
import com.garmeria.entity.SysRolePermission;
import com.garmeria.mapper.SysRoleMapper;
import com.garmeria.mapper.SysRolePermissionMapper;
import com.garmeria.mapper.SysUserRoleMapper;
import com.garmeria.service.AuthScopeService;
import com.garmeria.service.AuthVersionService;
import com.garmeria.service.PermissionManagementService;
import com.garmeria.service.SysPermissionService;
import com.garmeria.spi.GarmeRiaTenantProvider;
import com.garmeria.spi.GarmeRiaUserProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 权限管理服务实现：权限为全局数据，仅平台管理员可增删改；变更后使持有该权限的用户授权版本失效。
 */
@Service
public class PermissionManagementServiceImpl implements PermissionManagementService {

    private static final Logger log = LoggerFactory.getLogger(PermissionManagementServiceImpl.class);
    /**
     * The cached list expires after two hours even if no write evicts it earlier.
     */
    private static final Duration CACHE_TTL = Duration.ofHours(2);
    /**
     * Sorts siblings by sortOrder ascending, nulls last, with ties broken by permId. For example,
     * ids 5, 3, 4 with sort orders 2, null, 1 come out as 4, 5, 3.
     */
    private static final Comparator<PermissionNode> NODE_ORDER = Comparator
            .comparing(PermissionNode::getSortOrder, Comparator.nullsLast(Comparator.naturalOrder()))
            .thenComparing(PermissionNode::getPermId, Comparator.nullsLast(Comparator.naturalOrder()));

    private final SysPermissionService sysPermissionService;
    private final SysRoleMapper sysRoleMapper;
    private final SysRolePermissionMapper sysRolePermissionMapper;
    private final SysUserRoleMapper sysUserRoleMapper;
    private final AuthScopeService authScopeService;
    private final AuthVersionService authVersionService;
    private final GarmeRiaUserProvider userProvider;
    private final GarmeRiaTenantProvider tenantProvider;
    private final StringRedisTemplate redisTemplate;
    private final ObjectMapper objectMapper;

    public PermissionManagementServiceImpl(SysPermissionService sysPermissionService,
                                           SysRoleMapper sysRoleMapper,
                                           SysRolePermissionMapper sysRolePermissionMapper,
                                           SysUserRoleMapper sysUserRoleMapper,
                                           AuthScopeService authScopeService,
                                           AuthVersionService authVersionService,
                                           GarmeRiaUserProvider userProvider,
                                           GarmeRiaTenantProvider tenantProvider,
                                           StringRedisTemplate redisTemplate,
                                           ObjectMapper objectMapper) {
        this.sysPermissionService = sysPermissionService;
        this.sysRoleMapper = sysRoleMapper;
        this.sysRolePermissionMapper = sysRolePermissionMapper;
        this.sysUserRoleMapper = sysUserRoleMapper;
        this.authScopeService = authScopeService;
        this.authVersionService = authVersionService;
        this.userProvider = userProvider;
        this.tenantProvider = tenantProvider;
        this.redisTemplate = redisTemplate;
        this.objectMapper = objectMapper;
    }

    /**
     * Cache-aside read: a blank or unparseable cached value counts as a miss. On a miss the list
     * is reloaded through the permission service and written back with the TTL. A failed
     * serialization is only logged, so the caller still gets the database result.
     */
    @Override
    public List<SysPermissionDTO> listPermissions() {
        String key = RedisKeys.permissionAllKey();
        String cached = redisTemplate.opsForValue().get(key);
        if (cached != null && !cached.isBlank()) {
            try {
                return objectMapper.readValue(cached, new TypeReference<List<SysPermissionDTO>>() { });
            } catch (JsonProcessingException e) {
                log.warn("权限缓存解析失败", e);
            }
        }
        List<SysPermissionDTO> permissions = sysPermissionService.findAll();
        try {
            redisTemplate.opsForValue().set(key, objectMapper.writeValueAsString(permissions), CACHE_TTL);
        } catch (JsonProcessingException e) {
            log.warn("权限缓存写入失败", e);
        }
        return permissions;
    }

    @Override
    public List<SysPermissionDTO> myPermissions() {
        // An unauthenticated caller gets UNAUTHORIZED before any lookup.
        Long userId = userProvider.getCurrentUserId();
        if (userId == null) {
            throw new BusinessException(ErrorCodeEnum.UNAUTHORIZED);
        }
        Long tenantId = tenantProvider.getCurrentTenantId();
        // A missing tenant is queried as tenant 0 rather than passed on as null.
        return sysPermissionService.listByUserId(userId, tenantId == null ? 0L : tenantId);
    }

    @Override
    public List<PermissionNode> permissionTree() {
        // Built from the cached full list, so the tree reflects the cache contents until they
        // expire or are evicted.
        return buildTree(listPermissions());
    }

    @Override
    public List<PermissionNode> myPermissionTree() {
        // Only granted permissions are in the input, so a granted child whose parent is not
        // granted becomes a root here.
        return buildTree(myPermissions());
    }

    @Override
    public SysPermissionDTO getPermission(Long id) {
        return sysPermissionService.findById(id);
    }

    @Override
    public boolean createPermission(SysPermissionDTO permission) {
        requirePlatformAdmin();
        // A new permission has no role links yet, so no holder needs invalidating; only the list
        // cache is dropped, whatever the create result.
        boolean created = sysPermissionService.create(permission);
        redisTemplate.delete(RedisKeys.permissionAllKey());
        return created;
    }

    @Override
    public boolean updatePermission(Long id, SysPermissionDTO permission) {
        requirePlatformAdmin();
        // The id argument overwrites any id in the body, so the update always targets that row.
        permission.setPermId(id);
        boolean updated = sysPermissionService.update(permission);
        // Holders are invalidated and the list cache is dropped only after a successful update;
        // when nothing changed, the cache is left as is.
        if (updated) {
            invalidateHolders(collectHolders(id));
        }
        return updated;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean deletePermission(Long id) {
        requirePlatformAdmin();
        // Holders must be collected before the links are deleted. Afterwards no role would
        // reference this permission, and nobody would be invalidated.
        Map<Long, Set<Long>> holders = collectHolders(id);
        // Role links are removed before the permission itself in the same transaction, so an
        // exception rolls both back.
        sysRolePermissionMapper.delete(new QueryWrapper<SysRolePermission>().eq("perm_id", id));
        boolean removed = sysPermissionService.deleteById(id);
        // Invalidation runs even when deleteById reports nothing removed.
        invalidateHolders(holders);
        return removed;
    }

    private void requirePlatformAdmin() {
        // Throws FORBIDDEN for anyone but a platform administrator; the write methods call this
        // before touching data.
        if (!authScopeService.isCurrentPlatformAdmin()) {
            throw new BusinessException(ErrorCodeEnum.FORBIDDEN);
        }
    }

    /** 持有该权限的用户，按角色所在租户分组 */
    private Map<Long, Set<Long>> collectHolders(Long permId) {
        // Skips roles that no longer exist or have no tenant, and de-duplicates users per tenant.
        // For example, a user holding the permission through roles 1 and 2 of tenant 10 appears
        // once under 10. Role 3 in tenant 20 adds a separate entry.
        Map<Long, Set<Long>> usersByTenant = new LinkedHashMap<>();
        for (Long roleId : sysRolePermissionMapper.selectRoleIdsByPermId(permId)) {
            SysRole role = sysRoleMapper.selectById(roleId);
            if (role != null && role.getTenantId() != null) {
                usersByTenant.computeIfAbsent(role.getTenantId(), k -> new LinkedHashSet<>())
                        .addAll(sysUserRoleMapper.selectUserIdsByRoleId(roleId));
            }
        }
        return usersByTenant;
    }

    private void invalidateHolders(Map<Long, Set<Long>> usersByTenant) {
        // Issues one invalidation per tenant with that tenant's user set, then removes the cached
        // list.
        usersByTenant.forEach((tenantId, userIds) -> authVersionService.invalidateUsersTenantAuth(userIds, tenantId));
        redisTemplate.delete(RedisKeys.permissionAllKey());
    }

    private List<PermissionNode> buildTree(List<SysPermissionDTO> permissions) {
        // The first pass indexes nodes by permId in input order; a repeated id replaces the
        // earlier node.
        Map<Long, PermissionNode> nodes = new LinkedHashMap<>();
        for (SysPermissionDTO permission : permissions) {
            nodes.put(permission.getPermId(), toNode(permission));
        }
        List<PermissionNode> roots = new ArrayList<>();
        // The second pass attaches each node to its parent. A node becomes a root if its parent id
        // is null or 0, its parent is absent from the input, or it names itself. For example, ids
        // 1 (parent 0), 2 (parent 1) and 3 (parent 9, absent) give roots 1 and 3, with 2 under 1.
        for (PermissionNode node : nodes.values()) {
            Long parentId = node.getParentId();
            PermissionNode parent = parentId == null || parentId == 0L ? null : nodes.get(parentId);
            if (parent == null || parent == node) {
                roots.add(node);
            } else {
                parent.getChildren().add(node);
            }
        }
        // Sorting every node's children covers all levels; the roots are sorted afterwards.
        nodes.values().forEach(node -> node.getChildren().sort(NODE_ORDER));
        roots.sort(NODE_ORDER);
        return roots;
    }

    private PermissionNode toNode(SysPermissionDTO permission) {
        // Each node gets its own empty children list, which buildTree fills and sorts.
        PermissionNode node = new PermissionNode();
        node.setPermId(permission.getPermId());
        node.setParentId(permission.getParentId());
        node.setName(permission.getName());
        node.setCode(permission.getCode());
        node.setPermType(permission.getPermType());
        node.setLevel(permission.getLevel());
        node.setPath(permission.getPath());
        node.setComponent(permission.getComponent());
        node.setIcon(permission.getIcon());
        node.setSortOrder(permission.getSortOrder());
        node.setIsVisible(permission.getIsVisible());
        node.setMeta(permission.getMeta());
        node.setStatus(permission.getStatus());
        node.setChildren(new ArrayList<>());
        return node;
    }
}
