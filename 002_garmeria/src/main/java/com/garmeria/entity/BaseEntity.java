/*
 * Common columns inherited by many of the entities here. The MyBatis-Plus fill annotations mark
 * which columns are filled on insert only and which on both insert and update.
 */
package com.garmeria.entity;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.TableField;

import java.time.LocalDateTime;

import lombok.Data;

/** 实体公共字段（由 MetaObjectHandler 自动填充）。is_deleted 不用 @TableLogic：软删除靠 setIsDeleted(1) + update。 */
@Data
public class BaseEntity {
    @TableField(fill = FieldFill.INSERT)
    private Long tenantId;
    @TableField(fill = FieldFill.INSERT)
    private Integer status;
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createdAt;
    /**
     * Filled on update as well as on insert, so each update refreshes it.
     */
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updatedAt;
    @TableField(fill = FieldFill.INSERT)
    private Integer isDeleted;
}
