/*
 * A label and value pair for one dropdown option on the expansion pages, such as a dictionary item
 * or a province.
 */
package com.raldavel.crm.dto.expansion;

/**
 * 拓展页面下拉选项（字典项、省市）。
 */
public class DictOptionDTO {

    private String label;

    private String value;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
