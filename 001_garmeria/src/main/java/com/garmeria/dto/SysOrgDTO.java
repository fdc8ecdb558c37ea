package com.garmeria.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

/**
 * Organisation node of a tenant; children are filled by the tree query.
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class SysOrgDTO extends BaseDTO {
    private Long id;
    private Long parentId;
    private String orgName;
    private String orgCode;
    private String orgPath;
    private Integer sortOrder;
    private List<SysOrgDTO> children;
}
