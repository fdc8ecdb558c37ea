/*
 * Dictionary type DTO identified by typeCode, with tenant, status and timestamps inherited from
 * BaseDTO.
 */
package com.garmeria.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Dictionary type.
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class SysDictTypeDTO extends BaseDTO {
    private Long dictTypeId;
    private String typeCode;
    private String typeName;
    private String remark;
}
