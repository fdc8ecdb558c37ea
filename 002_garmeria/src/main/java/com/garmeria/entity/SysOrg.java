/*
 * Organisation row in sys_org that forms a tree through parentId, storing orgPath and sortOrder
 * alongside, with common columns from BaseEntity.
 */
package com.garmeria.entity;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** 组织（部门） */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("sys_org")
public class SysOrg extends BaseEntity {
    @TableId
    private Long id;
    private Long parentId;
    private String orgName;
    private String orgCode;
    private String orgPath;
    private Integer sortOrder;
}
