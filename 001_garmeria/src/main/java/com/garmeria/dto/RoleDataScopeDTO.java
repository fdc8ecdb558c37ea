package com.garmeria.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * Batch save request DTO for role data scope config.
 */
@Data
public class RoleDataScopeDTO implements Serializable {

    /**
     * Role that the scope type and org ids below are saved for.
     */
    private Long roleId;

    /**
     * Data scope type: ALL, SELF, DEPT, DEPT_AND_CHILD or CUSTOM.
     */
    private String scopeType;

    /**
     * Used when scope type = CUSTOM.
     */
    private List<Long> orgIds;
}
