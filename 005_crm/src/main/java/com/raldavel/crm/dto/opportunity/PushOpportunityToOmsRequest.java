/*
 * Carries the pre-sales id and name chosen for a push to OMS. Both may be null, and nothing here
 * checks that the name belongs to the id.
 */
package com.raldavel.crm.dto.opportunity;

/**
 * 推送商机到 OMS 时选定的售前。
 */
public class PushOpportunityToOmsRequest {

    private Long preSalesId;

    private String preSalesName;

    public Long getPreSalesId() {
        return preSalesId;
    }

    public void setPreSalesId(Long preSalesId) {
        this.preSalesId = preSalesId;
    }

    public String getPreSalesName() {
        return preSalesName;
    }

    public void setPreSalesName(String preSalesName) {
        this.preSalesName = preSalesName;
    }
}
