/*
 * Flat transfer form of a SysPermission, carrying every column except isDeleted, with no tenantId
 * because permissions live in a global table. PermissionNode is the tree-shaped form, which lacks
 * description and timestamps.
 */
package com.garmeria.dto;

import lombok.Data;

import java.time.LocalDateTime;

/**
 * Permission (menu, button or API code).
 */
@Data
public class SysPermissionDTO {
    private Long permId;
    private Long parentId;
    private String name;
    private String code;
    private String permType;
    private Integer level;
    private String path;
    private String component;
    private String icon;
    private Integer sortOrder;
    private Integer isVisible;
    private String description;
    private String meta;
    private Integer status;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
}
