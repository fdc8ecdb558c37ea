/*
 * Extends BaseService with user lookups by role, by id regardless of tenant, and by tenant and
 * organization.
 */
package com.garmeria.service;

import com.garmeria.dto.SysUserDTO;

import java.util.List;

public interface SysUserService extends BaseService<SysUserDTO> {

    List<SysUserDTO> listUsersByRoleId(Long roleId);

    SysUserDTO getByIdIgnoreTenant(Long id);

    List<SysUserDTO> listUsersByTenant(Long tenantId, Long orgId);
}
