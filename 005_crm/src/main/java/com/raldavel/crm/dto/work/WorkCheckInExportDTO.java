/*
 * One flat row for exporting a check-in record. Unlike the request and history types, it stores
 * date and time as preformatted strings and joins the photo addresses into one string, so every
 * column holds a single value. The class only gets and sets values and does no formatting or
 * parsing.
 */
package com.raldavel.crm.dto.work;

import java.math.BigDecimal;

/**
 * 打卡导出行
 */
public class WorkCheckInExportDTO {

    /**
     * 记录 ID
     */
    private Long id;

    /**
     * 打卡日期
     */
    private String checkinDate;

    /**
     * 打卡时间
     */
    private String checkinTime;

    /**
     * 打卡人
     */
    private String userName;

    /**
     * 部门名称
     */
    private String deptName;

    /**
     * 关联业务类型
     */
    private String bizType;

    /**
     * 关联业务名称
     */
    private String bizName;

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
     * 状态
     */
    private String status;

    /**
     * 备注
     */
    private String remark;

    /**
     * 照片地址（多个以逗号分隔）
     */
    private String photoUrls;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Date and time are separate text columns, and the class holds whatever text the producer
     * wrote without checking it.
     */
    public String getCheckinDate() {
        return checkinDate;
    }

    public void setCheckinDate(String checkinDate) {
        this.checkinDate = checkinDate;
    }

    public String getCheckinTime() {
        return checkinTime;
    }

    public void setCheckinTime(String checkinTime) {
        this.checkinTime = checkinTime;
    }

    /**
     * Holds display names for the user and department rather than their IDs.
     */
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

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public String getBizName() {
        return bizName;
    }

    public void setBizName(String bizName) {
        this.bizName = bizName;
    }

    public String getLocationText() {
        return locationText;
    }

    public void setLocationText(String locationText) {
        this.locationText = locationText;
    }

    /**
     * Coordinates stay BigDecimal, unlike the date and time columns, so the exported values keep
     * their exact digits.
     */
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
     * Status is plain text, and this class does not limit it to any set of values.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * A reader who needs the separate addresses has to split this string on commas to get a list
     * back.
     */
    public String getPhotoUrls() {
        return photoUrls;
    }

    public void setPhotoUrls(String photoUrls) {
        this.photoUrls = photoUrls;
    }
}
