/*
 * Serves permissions as flat lists or PermissionNode trees, for all permissions or, through the
 * my-prefixed calls, the current user's. It also gets, creates, updates and deletes one permission
 * by id.
 */
package com.garmeria.service;

import com.garmeria.dto.PermissionNode;
import com.garmeria.dto.SysPermissionDTO;

import java.util.List;

public interface PermissionManagementService {

    List<SysPermissionDTO> listPermissions();

    List<SysPermissionDTO> myPermissions();

    List<PermissionNode> permissionTree();

    List<PermissionNode> myPermissionTree();

    SysPermissionDTO getPermission(Long id);

    boolean createPermission(SysPermissionDTO permission);

    boolean updatePermission(Long id, SysPermissionDTO permission);

    boolean deletePermission(Long id);
}
