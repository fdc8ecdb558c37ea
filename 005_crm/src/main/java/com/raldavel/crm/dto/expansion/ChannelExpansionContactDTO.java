/*
 * Holds one contact person of a channel expansion record, linked back to that record through
 * channelExpansionId. It is a plain bean, and channel item DTOs hold lists of it.
 */
package com.raldavel.crm.dto.expansion;

/**
 * 渠道拓展联系人。
 */
public class ChannelExpansionContactDTO {

    private Long id;

    private Long channelExpansionId;

    private String name;

    private String mobile;

    private String position;

    /**
     * This is an Integer wrapper, so it may be null. This class neither sorts by it nor checks for
     * duplicate values.
     */
    private Integer sortOrder;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getChannelExpansionId() {
        return channelExpansionId;
    }

    public void setChannelExpansionId(Long channelExpansionId) {
        this.channelExpansionId = channelExpansionId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }
}
