/*
 * Pairs the id and name of the customer linked to an opportunity. Both fields start null, and the
 * setters accept any value, including null, without validation.
 */
package com.raldavel.crm.dto.opportunity;

/**
 * 商机当前关联的客户。
 */
public class OpportunityCustomerSnapshotDTO {

    private Long customerId;

    private String customerName;

    public Long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }
}
