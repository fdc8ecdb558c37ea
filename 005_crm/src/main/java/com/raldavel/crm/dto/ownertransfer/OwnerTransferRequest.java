/*
 * Carries an owner transfer request: source and target user IDs, one boolean per record kind, and
 * an optional per-item selection. The two user IDs carry Jakarta @NotNull constraints, which
 * reject a null only when the object goes through Bean Validation. The three flags are primitives,
 * so an omitted flag reads as false.
 */
package com.raldavel.crm.dto.ownertransfer;

import jakarta.validation.constraints.NotNull;

/**
 * 归属转移请求DTO
 */
public class OwnerTransferRequest {

    /** 原归属人ID */
    @NotNull(message = "原归属人不能为空")
    private Long fromUserId;

    /** 新归属人ID */
    @NotNull(message = "新归属人不能为空")
    private Long toUserId;

    /** 是否转移商机 */
    private boolean transferOpportunities;

    /** 是否转移销售拓展 */
    private boolean transferSalesExpansions;

    /** 是否转移渠道拓展 */
    private boolean transferChannelExpansions;

    /** 选择性转移明细 */
    private OwnerTransferSelection selection;

    // ===== Getters & Setters =====

    public Long getFromUserId() { return fromUserId; }
    public void setFromUserId(Long fromUserId) { this.fromUserId = fromUserId; }

    public Long getToUserId() { return toUserId; }
    public void setToUserId(Long toUserId) { this.toUserId = toUserId; }

    public boolean isTransferOpportunities() { return transferOpportunities; }
    public void setTransferOpportunities(boolean transferOpportunities) { this.transferOpportunities = transferOpportunities; }

    public boolean isTransferSalesExpansions() { return transferSalesExpansions; }
    public void setTransferSalesExpansions(boolean transferSalesExpansions) { this.transferSalesExpansions = transferSalesExpansions; }

    public boolean isTransferChannelExpansions() { return transferChannelExpansions; }
    public void setTransferChannelExpansions(boolean transferChannelExpansions) { this.transferChannelExpansions = transferChannelExpansions; }

    /**
     * selection has no default and no constraint, so it may be null, and nothing here relates its
     * ID lists to the three transfer flags.
     */
    public OwnerTransferSelection getSelection() { return selection; }
    public void setSelection(OwnerTransferSelection selection) { this.selection = selection; }
}
