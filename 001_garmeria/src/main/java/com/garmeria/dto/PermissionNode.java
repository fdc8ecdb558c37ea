/*
 * Node of the permission tree, carrying the SysPermission columns plus a list of child nodes.
 */
package com.garmeria.dto;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * Permission tree node.
 */
@Data
public class PermissionNode {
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
    private String meta;
    private Integer status;
    /**
     * Starts as an empty mutable list, so children can be appended without a null check.
     */
    private List<PermissionNode> children = new ArrayList<>();
}
