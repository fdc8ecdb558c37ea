/*
 * A user who can be picked as a recipient of a daily report, carrying the ID, display name,
 * account and department shown in the picker. Its userId is the kind of value that goes into
 * reportToUserIds on the save request.
 */
package com.raldavel.crm.dto.work;

/**
 * 日报汇报对象DTO
 */
public class WorkReportToUserDTO {

    /**
     * 用户 ID
     */
    private Long userId;

    /**
     * 姓名
     */
    private String name;

    /**
     * 账号
     */
    private String account;

    /**
     * 部门名称
     */
    private String deptName;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }
}
