/*
 * Reports the outcome of an owner transfer: the tenant, the source and target user IDs, and how
 * many records of each kind moved. The IDs are Long and stay null until set, while the three
 * counts are ints that default to 0.
 */
package com.raldavel.crm.dto.ownertransfer;

/**
 * 归属转移结果DTO
 */
public class OwnerTransferResultDTO {

    /** 租户ID */
    private Long tenantId;

    /** 原归属人ID */
    private Long fromUserId;

    /** 新归属人ID */
    private Long toUserId;

    /** 转移商机数量 */
    private int transferredOpportunityCount;

    /** 转移销售拓展数量 */
    private int transferredSalesExpansionCount;

    /** 转移渠道拓展数量 */
    private int transferredChannelExpansionCount;

    // ===== Getters & Setters =====

    public Long getTenantId() { return tenantId; }
    public void setTenantId(Long tenantId) { this.tenantId = tenantId; }

    public Long getFromUserId() { return fromUserId; }
    public void setFromUserId(Long fromUserId) { this.fromUserId = fromUserId; }

    public Long getToUserId() { return toUserId; }
    public void setToUserId(Long toUserId) { this.toUserId = toUserId; }

    /**
     * Only totals are carried here, with no item lists; a value of 0 reads the same whether
     * nothing moved or the count was never set.
     */
    public int getTransferredOpportunityCount() { return transferredOpportunityCount; }
    public void setTransferredOpportunityCount(int transferredOpportunityCount) { this.transferredOpportunityCount = transferredOpportunityCount; }

    public int getTransferredSalesExpansionCount() { return transferredSalesExpansionCount; }
    public void setTransferredSalesExpansionCount(int transferredSalesExpansionCount) { this.transferredSalesExpansionCount = transferredSalesExpansionCount; }

    public int getTransferredChannelExpansionCount() { return transferredChannelExpansionCount; }
    public void setTransferredChannelExpansionCount(int transferredChannelExpansionCount) { this.transferredChannelExpansionCount = transferredChannelExpansionCount; }
}
