/*
 * Pairs the sales expansion list with the channel expansion list in one response.
 */
package com.raldavel.crm.dto.expansion;

import java.util.ArrayList;
import java.util.List;

/**
 * 售前拓展与渠道拓展列表。
 */
public class ExpansionOverviewDTO {

    private List<SalesExpansionItemDTO> salesItems = new ArrayList<>();

    private List<ChannelExpansionItemDTO> channelItems = new ArrayList<>();

    /**
     * Keeps both lists as fresh empty ArrayLists.
     */
    public ExpansionOverviewDTO() {
    }

    /**
     * Stores the passed lists as they are, so a null argument replaces the empty default with
     * null.
     */
    public ExpansionOverviewDTO(List<SalesExpansionItemDTO> salesItems,
                                List<ChannelExpansionItemDTO> channelItems) {
        this.salesItems = salesItems;
        this.channelItems = channelItems;
    }

    public List<SalesExpansionItemDTO> getSalesItems() {
        return salesItems;
    }

    public void setSalesItems(List<SalesExpansionItemDTO> salesItems) {
        this.salesItems = salesItems;
    }

    public List<ChannelExpansionItemDTO> getChannelItems() {
        return channelItems;
    }

    public void setChannelItems(List<ChannelExpansionItemDTO> channelItems) {
        this.channelItems = channelItems;
    }
}
