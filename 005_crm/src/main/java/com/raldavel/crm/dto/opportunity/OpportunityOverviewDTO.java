/*
 * Wraps the opportunity item list in a response object whose only property is `items`. The
 * no-argument constructor leaves that list null.
 */
package com.raldavel.crm.dto.opportunity;

import java.util.List;

public class OpportunityOverviewDTO {

    private List<OpportunityItemDTO> items;

    public OpportunityOverviewDTO() {
    }

    public OpportunityOverviewDTO(List<OpportunityItemDTO> items) {
        this.items = items;
    }

    public List<OpportunityItemDTO> getItems() {
        return items;
    }

    public void setItems(List<OpportunityItemDTO> items) {
        this.items = items;
    }
}
