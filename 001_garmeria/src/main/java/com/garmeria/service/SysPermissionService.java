/*
 * Extends BaseService with a user's permissions in a given tenant, as DTOs or as a set of codes.
 */
package com.garmeria.service;

import com.garmeria.dto.SysPermissionDTO;

import java.util.List;
import java.util.Set;

public interface SysPermissionService extends BaseService<SysPermissionDTO> {

    List<SysPermissionDTO> listByUserId(Long userId, Long currentTenantId);

    Set<String> listPermissionCodesByUserId(Long userId, Long currentTenantId);
}
