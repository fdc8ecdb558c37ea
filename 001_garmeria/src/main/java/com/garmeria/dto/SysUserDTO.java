/*
 * User DTO with the user's tenant memberships and roles nested as DTO lists.
 */
package com.garmeria.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

/**
 * User account.
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class SysUserDTO extends BaseDTO {
    private Long userId;
    private String username;
    /**
     * Write-only to Jackson: it is accepted from request JSON but never serialized into responses.
     */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String password;
    private String displayName;
    private String email;
    private String phone;
    private String avatarUrl;
    private Integer pwdResetRequired;
    private Boolean isPlatformAdmin;
    /**
     * A single org id held alongside the memberships list, each of whose entries also carries an
     * orgId.
     */
    private Long orgId;
    private List<SysTenantUserDTO> memberships;
    private List<SysRoleDTO> roles;
}
