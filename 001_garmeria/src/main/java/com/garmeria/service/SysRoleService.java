/*
 * Extends BaseService with the permission ids attached to a role.
 */
package com.garmeria.service;

import com.garmeria.dto.SysRoleDTO;

import java.util.List;

public interface SysRoleService extends BaseService<SysRoleDTO> {

    List<Long> listPermissionIdsByRoleId(Long roleId);
}
