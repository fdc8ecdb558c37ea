/*
 * Mutable bean for one chart point: label, series and frame names, description, color, and a value
 * in raw and display forms. All seven fields are nullable Strings with plain getters and setters
 * and no checks.
 */
package com.raldavel.crm.dto.dashboard;

/**
 * 图表卡片的一个数据点。
 */
public class DashboardAnalyticsChartPointDTO {
    private String label;
    private String seriesName;
    private String frameName;
    private String description;
    private String color;
    /**
     * Stored as a String, so no numeric parsing happens in this class; valueText is a separate
     * String set independently of value.
     */
    private String value;
    private String valueText;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getSeriesName() {
        return seriesName;
    }

    public void setSeriesName(String seriesName) {
        this.seriesName = seriesName;
    }

    public String getFrameName() {
        return frameName;
    }

    public void setFrameName(String frameName) {
        this.frameName = frameName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getColor() {
        return color;
    }

    /**
     * Kept as given; this class does not check its format.
     */
    public void setColor(String color) {
        this.color = color;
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
}
