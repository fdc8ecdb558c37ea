/*
 * Three flags that tell a client how to show the daily-report form: whether a report is required,
 * and whether the report-to picker and the attachment upload appear. They are primitive booleans,
 * so each is false until it is set.
 */
package com.raldavel.crm.dto.work;

/**
 * 日报填写要求DTO
 */
public class WorkDailyReportRequirementDTO {

    /**
     * 是否必须提交日报
     */
    private boolean required;

    /**
     * 是否显示汇报对象选择
     */
    private boolean notifyUsersVisible;

    /**
     * 是否显示附件上传
     */
    private boolean attachmentsVisible;

    /**
     * The accessors use the "is" prefix, the bean naming rule for primitive boolean properties.
     */
    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isNotifyUsersVisible() {
        return notifyUsersVisible;
    }

    public void setNotifyUsersVisible(boolean notifyUsersVisible) {
        this.notifyUsersVisible = notifyUsersVisible;
    }

    public boolean isAttachmentsVisible() {
        return attachmentsVisible;
    }

    public void setAttachmentsVisible(boolean attachmentsVisible) {
        this.attachmentsVisible = attachmentsVisible;
    }
}
