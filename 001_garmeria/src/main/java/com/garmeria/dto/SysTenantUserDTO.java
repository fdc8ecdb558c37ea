package com.garmeria.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Membership of a user in a tenant.
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class SysTenantUserDTO extends BaseDTO {
    private Long id;
    private Long userId;
    private Long orgId;
    private String orgName;
}
