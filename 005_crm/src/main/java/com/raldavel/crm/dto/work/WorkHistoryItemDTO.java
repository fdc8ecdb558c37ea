/*
 * One entry in a mixed work history that holds either a check-in or a daily report, and the type
 * field says which. Check-in entries fill the location, coordinate, photo, business-link and
 * remark fields, while report entries carry their content in the nested report object. Both kinds
 * share the ID, date, time, status and submitter fields. The class does not check which fields are
 * filled for which type.
 */
package com.raldavel.crm.dto.work;

import java.math.BigDecimal;
import java.util.List;

/**
 * 工作历史记录DTO（打卡或日报）
 */
public class WorkHistoryItemDTO {

    /**
     * 记录 ID
     */
    private Long id;

    /**
     * 记录类型：checkin/report
     */
    private String type;

    /**
     * 日期（yyyy-MM-dd）
     */
    private String date;

    /**
     * 时间（HH:mm）
     */
    private String time;

    /**
     * 状态
     */
    private String status;

    /**
     * 提交人 ID
     */
    private Long userId;

    /**
     * 提交人
     */
    private String userName;

    /**
     * 部门名称
     */
    private String deptName;

    /**
     * 打卡位置
     */
    private String locationText;

    /**
     * 纬度
     */
    private BigDecimal latitude;

    /**
     * 经度
     */
    private BigDecimal longitude;

    /**
     * 打卡照片
     */
    private List<String> photoUrls;

    /**
     * 关联业务类型
     */
    private String bizType;

    /**
     * 关联业务 ID
     */
    private Long bizId;

    /**
     * 关联业务名称
     */
    private String bizName;

    /**
     * 打卡备注
     */
    private String remark;

    /**
     * 日报内容
     */
    private WorkDailyReportDTO report;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Readers should branch on this value before using fields that belong to one type, because
     * nothing here checks that the filled fields match it.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Date and time are kept as separate formatted strings; nothing here parses them or checks
     * their patterns.
     */
    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }

    public String getLocationText() {
        return locationText;
    }

    public void setLocationText(String locationText) {
        this.locationText = locationText;
    }

    public BigDecimal getLatitude() {
        return latitude;
    }

    public void setLatitude(BigDecimal latitude) {
        this.latitude = latitude;
    }

    public BigDecimal getLongitude() {
        return longitude;
    }

    public void setLongitude(BigDecimal longitude) {
        this.longitude = longitude;
    }

    /**
     * Holds a list of addresses, unlike WorkCheckInExportDTO, which joins them into one
     * comma-separated string.
     */
    public List<String> getPhotoUrls() {
        return photoUrls;
    }

    public void setPhotoUrls(List<String> photoUrls) {
        this.photoUrls = photoUrls;
    }

    /**
     * Type, ID and name together point at a related record for a check-in entry, and any of them
     * may be null when there is no link.
     */
    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public Long getBizId() {
        return bizId;
    }

    public void setBizId(Long bizId) {
        this.bizId = bizId;
    }

    public String getBizName() {
        return bizName;
    }

    public void setBizName(String bizName) {
        this.bizName = bizName;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * For report entries this holds a full WorkDailyReportDTO, which has its own ID, user and
     * department fields; the outer and nested values agree only if the producer sets both.
     */
    public WorkDailyReportDTO getReport() {
        return report;
    }

    public void setReport(WorkDailyReportDTO report) {
        this.report = report;
    }
}
