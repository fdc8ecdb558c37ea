/*
 * Holds one dropdown entry as a label string and a value string, both null until set and never
 * checked here.
 */
package com.raldavel.crm.dto.opportunity;

/**
 * 商机页面下拉选项（字典项、地区）。
 */
public class OpportunityDictOptionDTO {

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
