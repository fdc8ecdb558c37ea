/*
 * Extends BaseService with a tree listing of organizations for one tenant.
 */
package com.garmeria.service;

import com.garmeria.dto.SysOrgDTO;

import java.util.List;

public interface SysOrgService extends BaseService<SysOrgDTO> {

    List<SysOrgDTO> listTree(Long tenantId);
}
