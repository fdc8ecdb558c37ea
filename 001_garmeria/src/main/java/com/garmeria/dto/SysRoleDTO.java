/*
 * Role DTO of a tenant in which dataScopeType is kept as a plain string, with tenant fields
 * inherited from BaseDTO.
 */
package com.garmeria.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Role of a tenant.
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class SysRoleDTO extends BaseDTO {
    private Long roleId;
    private String roleCode;
    private String roleName;
    private String remark;
    private String dataScopeType;
}
