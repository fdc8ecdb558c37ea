/*
 * Pairs one visible owner user with the performance-ownership area scope for that owner. It is the
 * element type of the ownerRules list in the assignment DTO and holds no logic.
 */
package com.raldavel.crm.dto.datascope;

import java.util.List;

/**
 * 可见人员及其业绩归属地范围。
 */
public class UserDataScopeOwnerRuleDTO {
    private Long ownerUserId;
    private String ownerName;
    private String areaScopeType;
    /**
     * Codes and names are kept in separate lists, with no check that they line up index by index.
     */
    private List<String> areaCodes;
    private List<String> areaNames;

    public Long getOwnerUserId() {
        return ownerUserId;
    }

    public void setOwnerUserId(Long ownerUserId) {
        this.ownerUserId = ownerUserId;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getAreaScopeType() {
        return areaScopeType;
    }

    public void setAreaScopeType(String areaScopeType) {
        this.areaScopeType = areaScopeType;
    }

    public List<String> getAreaCodes() {
        return areaCodes;
    }

    public void setAreaCodes(List<String> areaCodes) {
        this.areaCodes = areaCodes;
    }

    public List<String> getAreaNames() {
        return areaNames;
    }

    public void setAreaNames(List<String> areaNames) {
        this.areaNames = areaNames;
    }
}
