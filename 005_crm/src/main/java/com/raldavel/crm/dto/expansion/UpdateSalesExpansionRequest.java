/*
 * Carries an edit of a sales expansion. Bean-validation rules require the employee number and name
 * and cap the length of every other text field except remark.
 */
package com.raldavel.crm.dto.expansion;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

/**
 * 编辑售前拓展的请求。
 */
public class UpdateSalesExpansionRequest {

    @NotBlank(message = "工号不能为空")
    @Size(max = 50, message = "工号不能超过50字符")
    private String employeeNo;

    @NotBlank(message = "姓名不能为空")
    @Size(max = 100, message = "姓名不能超过100字符")
    private String candidateName;

    /**
     * Only length is limited: null passes and no digit pattern is checked, so any text up to 30
     * characters is accepted.
     */
    @Size(max = 30, message = "手机号不能超过30字符")
    private String mobile;

    @Size(max = 100, message = "行业不能超过100字符")
    private String industry;

    @Size(max = 50, message = "拓展阶段不能超过50字符")
    private String stage;

    @Size(max = 20, message = "意向等级不能超过20字符")
    private String intentLevel;

    /**
     * remark has no constraint, so it may be null or of any length at this layer.
     */
    private String remark;

    public String getEmployeeNo() {
        return employeeNo;
    }

    public void setEmployeeNo(String employeeNo) {
        this.employeeNo = employeeNo;
    }

    public String getCandidateName() {
        return candidateName;
    }

    public void setCandidateName(String candidateName) {
        this.candidateName = candidateName;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getIndustry() {
        return industry;
    }

    public void setIndustry(String industry) {
        this.industry = industry;
    }

    public String getStage() {
        return stage;
    }

    public void setStage(String stage) {
        this.stage = stage;
    }

    public String getIntentLevel() {
        return intentLevel;
    }

    public void setIntentLevel(String intentLevel) {
        this.intentLevel = intentLevel;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
