/*
 * Pairs an opportunity's internal numeric id with its opportunity code; both start null until set.
 */
package com.raldavel.crm.dto.opportunity;

/**
 * 集成接口按商机编号定位到的商机。
 */
public class OpportunityIntegrationTargetDTO {

    private Long id;

    private String opportunityCode;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getOpportunityCode() {
        return opportunityCode;
    }

    public void setOpportunityCode(String opportunityCode) {
        this.opportunityCode = opportunityCode;
    }
}
