/*
 * Dictionary item row in sys_dict_item. It carries the typeCode of its dictionary type plus a
 * sortOrder, with tenant, status and soft-delete columns from BaseEntity.
 */
package com.garmeria.entity;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** 字典项 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("sys_dict_item")
public class SysDictItem extends BaseEntity {
    @TableId
    private Long dictItemId;
    private String typeCode;
    private String itemLabel;
    private String itemValue;
    private Integer sortOrder;
    private String remark;
}
