/*
 * Manages roles: a paged listing filtered by tenant and keyword, and get, create, update and
 * delete for a single role. It also handles a role's links to permissions, to a data-scope rule
 * and to users. Permission ids are read and saved as lists, and users are bound in a batch but
 * unbound one at a time.
 */
package com.garmeria.service;

import com.garmeria.dto.PageResult;
import com.garmeria.dto.RoleDataScopeDTO;
import com.garmeria.dto.SysRoleDTO;
import com.garmeria.dto.SysUserDTO;

import java.util.List;

public interface RoleManagementService {

    PageResult<List<SysRoleDTO>> listRoles(Integer pageNum, Integer pageSize, Long tenantId, String keyword);

    List<SysUserDTO> listUsersByRole(Long roleId);

    SysRoleDTO getRole(Long id);

    boolean createRole(SysRoleDTO role);

    boolean updateRole(Long id, SysRoleDTO role);

    boolean deleteRole(Long id);

    List<Long> listRolePermissions(Long roleId);

    boolean saveRolePermissions(Long roleId, List<Long> permissionIds);

    RoleDataScopeDTO getRoleDataScope(Long roleId);

    boolean saveRoleDataScope(Long roleId, RoleDataScopeDTO scope);

    boolean bindUsers(Long roleId, List<Long> userIds);

    boolean unbindUser(Long roleId, Long userId);
}
