/*
 * Mutable bean holding one computed dashboard card. It carries the card's id, key and group; its
 * title, subtitle, description and render type; the value as raw and display strings with a value
 * type and unit; layout and link hints; an error message; paging hints; and a list of chart
 * points. Every field is a nullable reference type with a plain getter and setter, and nothing is
 * validated or derived inside the class.
 */
package com.raldavel.crm.dto.dashboard;

import java.util.List;

/**
 * 首页经营分析卡片的计算结果。
 */
public class DashboardAnalyticsCardDTO {
    private Long id;
    private String cardKey;
    private String groupName;
    private String title;
    private String subtitle;
    private String renderType;
    private String description;
    /**
     * Both value and valueText are Strings, so this class does no numeric parsing or formatting;
     * whoever fills the card decides the content of each.
     */
    private String value;
    private String valueText;
    private String valueType;
    private String unit;
    private String displayTextConfig;
    private String linkPath;
    private String layoutType;
    /**
     * A Boolean wrapper, so null is a third state next to true and false; readers must handle it,
     * for example with Boolean.TRUE.equals.
     */
    private Boolean fullRow;
    private Integer sortOrder;
    /**
     * Only a field; nothing in this class clears value or chartData when a message is set.
     */
    private String errorMessage;
    /**
     * hasMore and totalCount are nullable wrappers and are not checked against the size of
     * chartData here.
     */
    private Boolean hasMore;
    private Integer totalCount;
    /**
     * setChartData keeps the given list reference and getChartData returns that same list, so
     * changes made through either side show up in the other.
     */
    private List<DashboardAnalyticsChartPointDTO> chartData;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCardKey() {
        return cardKey;
    }

    public void setCardKey(String cardKey) {
        this.cardKey = cardKey;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getRenderType() {
        return renderType;
    }

    public void setRenderType(String renderType) {
        this.renderType = renderType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValueText() {
        return valueText;
    }

    public void setValueText(String valueText) {
        this.valueText = valueText;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getDisplayTextConfig() {
        return displayTextConfig;
    }

    public void setDisplayTextConfig(String displayTextConfig) {
        this.displayTextConfig = displayTextConfig;
    }

    public String getLinkPath() {
        return linkPath;
    }

    public void setLinkPath(String linkPath) {
        this.linkPath = linkPath;
    }

    public String getLayoutType() {
        return layoutType;
    }

    public void setLayoutType(String layoutType) {
        this.layoutType = layoutType;
    }

    public Boolean getFullRow() {
        return fullRow;
    }

    public void setFullRow(Boolean fullRow) {
        this.fullRow = fullRow;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Boolean getHasMore() {
        return hasMore;
    }

    public void setHasMore(Boolean hasMore) {
        this.hasMore = hasMore;
    }

    public Integer getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(Integer totalCount) {
        this.totalCount = totalCount;
    }

    public List<DashboardAnalyticsChartPointDTO> getChartData() {
        return chartData;
    }

    public void setChartData(List<DashboardAnalyticsChartPointDTO> chartData) {
        this.chartData = chartData;
    }
}
