/*
 * Dictionary item DTO that carries the typeCode of its dictionary type, with tenant, status and
 * timestamps inherited from BaseDTO.
 */
package com.garmeria.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Dictionary item.
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class SysDictItemDTO extends BaseDTO {
    private Long dictItemId;
    private String typeCode;
    private String itemLabel;
    private String itemValue;
    private Integer sortOrder;
    private String remark;
}
