/*
 * Holds the preview of an owner transfer between two users: their IDs and names, a count per
 * record kind, an item list per kind, and a list of sales conflicts. Every list starts as an empty
 * ArrayList, so a fresh instance returns empty lists rather than null. The three counts are
 * separate ints that default to 0, and nothing here keeps them in step with the list sizes.
 */
package com.raldavel.crm.dto.ownertransfer;

import java.util.ArrayList;
import java.util.List;

/**
 * 归属转移预览DTO
 */
public class OwnerTransferPreviewDTO {

    /** 租户ID */
    private Long tenantId;

    /** 原归属人ID */
    private Long fromUserId;

    /** 原归属人姓名 */
    private String fromUserName;

    /** 新归属人ID */
    private Long toUserId;

    /** 新归属人姓名 */
    private String toUserName;

    /** 商机总数 */
    private int opportunityCount;

    /** 销售拓展总数 */
    private int salesExpansionCount;

    /** 渠道拓展总数 */
    private int channelExpansionCount;

    /** 销售拓展冲突列表 */
    private List<OwnerTransferConflictDTO> salesConflicts = new ArrayList<>();

    /** 商机列表 */
    private List<OwnerTransferItemDTO> opportunities = new ArrayList<>();

    /** 销售拓展列表 */
    private List<OwnerTransferItemDTO> salesExpansions = new ArrayList<>();

    /** 渠道拓展列表 */
    private List<OwnerTransferItemDTO> channelExpansions = new ArrayList<>();

    // ===== Getters & Setters =====

    public Long getTenantId() { return tenantId; }
    /**
     * tenantId is a Long with no initializer, so it stays null until set.
     */
    public void setTenantId(Long tenantId) { this.tenantId = tenantId; }

    public Long getFromUserId() { return fromUserId; }
    public void setFromUserId(Long fromUserId) { this.fromUserId = fromUserId; }

    public String getFromUserName() { return fromUserName; }
    public void setFromUserName(String fromUserName) { this.fromUserName = fromUserName; }

    public Long getToUserId() { return toUserId; }
    public void setToUserId(Long toUserId) { this.toUserId = toUserId; }

    public String getToUserName() { return toUserName; }
    public void setToUserName(String toUserName) { this.toUserName = toUserName; }

    /**
     * The count is not derived from the opportunities list: after setOpportunities with 5 items,
     * getOpportunityCount still returns 0 until setOpportunityCount(5) is called.
     */
    public int getOpportunityCount() { return opportunityCount; }
    public void setOpportunityCount(int opportunityCount) { this.opportunityCount = opportunityCount; }

    public int getSalesExpansionCount() { return salesExpansionCount; }
    public void setSalesExpansionCount(int salesExpansionCount) { this.salesExpansionCount = salesExpansionCount; }

    public int getChannelExpansionCount() { return channelExpansionCount; }
    public void setChannelExpansionCount(int channelExpansionCount) { this.channelExpansionCount = channelExpansionCount; }

    /**
     * Returns the stored list itself, not a copy, so adding to it through the getter changes this
     * preview's contents.
     */
    public List<OwnerTransferConflictDTO> getSalesConflicts() { return salesConflicts; }
    /**
     * Keeps the caller's reference as given; a null argument replaces the empty default, and the
     * getter then returns null.
     */
    public void setSalesConflicts(List<OwnerTransferConflictDTO> salesConflicts) { this.salesConflicts = salesConflicts; }

    public List<OwnerTransferItemDTO> getOpportunities() { return opportunities; }
    public void setOpportunities(List<OwnerTransferItemDTO> opportunities) { this.opportunities = opportunities; }

    public List<OwnerTransferItemDTO> getSalesExpansions() { return salesExpansions; }
    public void setSalesExpansions(List<OwnerTransferItemDTO> salesExpansions) { this.salesExpansions = salesExpansions; }

    /**
     * Follows the same rule as the other list accessors here: the stored reference is returned and
     * replaced directly.
     */
    public List<OwnerTransferItemDTO> getChannelExpansions() { return channelExpansions; }
    public void setChannelExpansions(List<OwnerTransferItemDTO> channelExpansions) { this.channelExpansions = channelExpansions; }
}
