/*
 * Holds one notify rule as five lists of ids: three describe the submitter (organisations, users,
 * roles) and two describe who is notified (users, roles). Each list starts as an empty ArrayList,
 * so an unset list reads as empty rather than null, but the setters store the given reference, so
 * passing null brings null back. The getters return the live lists, so adding to them changes the
 * rule.
 */
package com.raldavel.crm.dto.reminder;

import java.util.ArrayList;
import java.util.List;

/**
 * 日报提交通知规则DTO：提交人命中组织、人员或角色时，通知指定人员和角色
 */
public class ReportSubmitNotifyRuleDTO {

    /**
     * 提交人所属组织ID列表
     */
    private List<Long> orgIds = new ArrayList<>();

    /**
     * 提交人ID列表
     */
    private List<Long> submitterUserIds = new ArrayList<>();

    /**
     * 提交人角色ID列表
     */
    private List<Long> submitterRoleIds = new ArrayList<>();

    /**
     * 通知人员ID列表
     */
    private List<Long> userIds = new ArrayList<>();

    /**
     * 通知角色ID列表
     */
    private List<Long> roleIds = new ArrayList<>();

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public List<Long> getSubmitterUserIds() {
        return submitterUserIds;
    }

    public void setSubmitterUserIds(List<Long> submitterUserIds) {
        this.submitterUserIds = submitterUserIds;
    }

    public List<Long> getSubmitterRoleIds() {
        return submitterRoleIds;
    }

    public void setSubmitterRoleIds(List<Long> submitterRoleIds) {
        this.submitterRoleIds = submitterRoleIds;
    }

    /**
     * userIds and roleIds are the recipients, separate from submitterUserIds and submitterRoleIds;
     * swapping them swaps who triggers a notice and who receives it.
     */
    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public List<Long> getRoleIds() {
        return roleIds;
    }

    public void setRoleIds(List<Long> roleIds) {
        this.roleIds = roleIds;
    }
}
