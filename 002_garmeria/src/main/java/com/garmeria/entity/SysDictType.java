/*
 * Dictionary type row in sys_dict_type. Its typeCode is the value that SysDictItem rows carry to
 * refer to it, and its common columns come from BaseEntity.
 */
package com.garmeria.entity;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** 字典类型 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("sys_dict_type")
public class SysDictType extends BaseEntity {
    @TableId
    private Long dictTypeId;
    private String typeCode;
    private String typeName;
    private String remark;
}
