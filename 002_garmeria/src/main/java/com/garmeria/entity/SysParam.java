/*
 * System parameter row in sys_param, holding a paramKey and paramValue pair with a type, an
 * isSystem flag and a description, plus the common columns from BaseEntity.
 */
package com.garmeria.entity;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** 系统参数 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("sys_param")
public class SysParam extends BaseEntity {
    @TableId
    private Long paramId;
    private String paramKey;
    private String paramValue;
    private String paramType;
    private Integer isSystem;
    private String description;
}
