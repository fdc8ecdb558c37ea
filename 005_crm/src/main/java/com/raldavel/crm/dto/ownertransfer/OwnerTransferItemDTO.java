/*
 * Gives each transferable record one shape, with an id, a code, a name, a stage and an update
 * time, whatever kind of record it describes. No field here records which kind a row is, so that
 * must be known from context.
 */
package com.raldavel.crm.dto.ownertransfer;

import java.time.OffsetDateTime;

/**
 * 归属转移明细DTO（商机、销售拓展或渠道拓展的一条记录）
 */
public class OwnerTransferItemDTO {

    /** 记录ID */
    private Long id;

    /** 编号（商机编号 / 工号 / 渠道编号） */
    private String code;

    /** 名称（商机名称 / 候选人姓名 / 渠道名称） */
    private String name;

    /** 阶段 */
    private String stage;

    /** 更新时间 */
    private OffsetDateTime updatedAt;

    // ===== Getters & Setters =====

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }

    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getStage() { return stage; }
    public void setStage(String stage) { this.stage = stage; }

    /**
     * updatedAt is an OffsetDateTime, so it keeps the offset it was set with.
     */
    public OffsetDateTime getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(OffsetDateTime updatedAt) { this.updatedAt = updatedAt; }
}
