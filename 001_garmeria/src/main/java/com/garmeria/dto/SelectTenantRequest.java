/*
 * Pairs a login ticket with a tenant id; validation rejects a blank ticket or null id.
 */
package com.garmeria.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import lombok.Data;

@Data
public class SelectTenantRequest {

    @NotBlank
    private String loginTicket;

    @NotNull
    private Long tenantId;
}
