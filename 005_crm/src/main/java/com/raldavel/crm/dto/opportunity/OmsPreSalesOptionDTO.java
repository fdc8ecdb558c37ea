/*
 * Holds one pre-sales option as an id and name pair; both start null and are stored as given.
 */
package com.raldavel.crm.dto.opportunity;

/**
 * OMS 售前人员选项。
 */
public class OmsPreSalesOptionDTO {

    private Long id;

    private String name;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
