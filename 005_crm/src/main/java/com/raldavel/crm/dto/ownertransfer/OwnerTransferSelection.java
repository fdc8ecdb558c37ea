/*
 * Lists the IDs of individually chosen opportunities, sales expansions and channel expansions for
 * a transfer. Each list starts empty rather than null, and no check on duplicates or order is made
 * here.
 */
package com.raldavel.crm.dto.ownertransfer;

import java.util.ArrayList;
import java.util.List;

/**
 * 归属转移选择性转移明细DTO
 */
public class OwnerTransferSelection {

    /** 选中的商机ID列表 */
    private List<Long> opportunityIds = new ArrayList<>();

    /** 选中的销售拓展ID列表 */
    private List<Long> salesExpansionIds = new ArrayList<>();

    /** 选中的渠道拓展ID列表 */
    private List<Long> channelExpansionIds = new ArrayList<>();

    // ===== Getters & Setters =====

    public List<Long> getOpportunityIds() { return opportunityIds; }
    /**
     * Stores the given reference as is, so a null argument makes getOpportunityIds return null
     * instead of the empty default.
     */
    public void setOpportunityIds(List<Long> opportunityIds) { this.opportunityIds = opportunityIds; }

    public List<Long> getSalesExpansionIds() { return salesExpansionIds; }
    public void setSalesExpansionIds(List<Long> salesExpansionIds) { this.salesExpansionIds = salesExpansionIds; }

    public List<Long> getChannelExpansionIds() { return channelExpansionIds; }
    public void setChannelExpansionIds(List<Long> channelExpansionIds) { this.channelExpansionIds = channelExpansionIds; }
}
