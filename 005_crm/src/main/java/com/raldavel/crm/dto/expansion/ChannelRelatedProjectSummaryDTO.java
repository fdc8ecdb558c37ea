/*
 * Summarises one opportunity linked to a channel expansion: its id, code, name, stage, amount and
 * last update time, plus the id of the channel expansion it belongs to. It has no logic and is the
 * element type of the related project list on a channel item.
 */
package com.raldavel.crm.dto.expansion;

import java.math.BigDecimal;
import java.time.OffsetDateTime;

/**
 * 渠道拓展关联的商机。
 */
public class ChannelRelatedProjectSummaryDTO {

    private Long channelExpansionId;

    private Long opportunityId;

    private String opportunityCode;

    private String opportunityName;

    private String stage;

    /**
     * BigDecimal keeps the exact decimal amount. It may be null, and no currency or scale is fixed
     * here.
     */
    private BigDecimal amount;

    private OffsetDateTime updatedAt;

    public Long getChannelExpansionId() {
        return channelExpansionId;
    }

    public void setChannelExpansionId(Long channelExpansionId) {
        this.channelExpansionId = channelExpansionId;
    }

    public Long getOpportunityId() {
        return opportunityId;
    }

    public void setOpportunityId(Long opportunityId) {
        this.opportunityId = opportunityId;
    }

    public String getOpportunityCode() {
        return opportunityCode;
    }

    public void setOpportunityCode(String opportunityCode) {
        this.opportunityCode = opportunityCode;
    }

    public String getOpportunityName() {
        return opportunityName;
    }

    public void setOpportunityName(String opportunityName) {
        this.opportunityName = opportunityName;
    }

    public String getStage() {
        return stage;
    }

    public void setStage(String stage) {
        this.stage = stage;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public OffsetDateTime getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(OffsetDateTime updatedAt) {
        this.updatedAt = updatedAt;
    }
}
