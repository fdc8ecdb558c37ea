/*
 * Permission row of the global sys_permission table. Instead of extending BaseEntity, it declares
 * the fill-annotated status, isDeleted and timestamp columns itself and leaves out tenantId.
 */
package com.garmeria.entity;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

/** 权限（菜单、按钮、接口编码），全局表，无 tenant_id */
@Data
@TableName("sys_permission")
public class SysPermission {
    @TableId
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
    @TableField(fill = FieldFill.INSERT)
    private Integer status;
    @TableField(fill = FieldFill.INSERT)
    private Integer isDeleted;
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createdAt;
    /**
     * Filled on both insert and update, while the other three fill fields are set on insert only.
     */
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updatedAt;
}
