package com.garmeria.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * Batch save request DTO for role data scope config.
 */
@Data
public class RoleDataScopeDTO implements Serializable {

    private Long roleId;

    /**
     * Data scope type: 1-5.
     */
    private String scopeType;

    /**
     * Used when scope type = 5.
     */
    private List<Long> orgIds;
}
