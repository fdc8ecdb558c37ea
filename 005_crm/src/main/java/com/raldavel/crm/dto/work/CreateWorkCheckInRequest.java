/*
 * Input for saving one check-in: an optional coordinate pair, a location text, uploaded photo
 * addresses, an optional link to a business record, and a remark. Only the location text (at most
 * 500 characters) and the business name (at most 200) carry constraints, and @Size accepts null,
 * so every field may arrive empty.
 */
package com.raldavel.crm.dto.work;

import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.util.List;

/**
 * 打卡保存请求
 */
public class CreateWorkCheckInRequest {

    /**
     * 纬度
     */
    private BigDecimal latitude;

    /**
     * 经度
     */
    private BigDecimal longitude;

    /**
     * 位置描述
     */
    @Size(max = 500, message = "位置描述不能超过500个字符")
    private String locationText;

    /**
     * 照片地址（上传接口返回）
     */
    private List<String> photoUrls;

    /**
     * 关联业务类型：sales/channel/opportunity，可为空
     */
    private String bizType;

    /**
     * 关联业务 ID
     */
    private Long bizId;

    /**
     * 关联业务名称
     */
    @Size(max = 200, message = "关联业务名称不能超过200个字符")
    private String bizName;

    /**
     * 备注
     */
    private String remark;

    /**
     * BigDecimal keeps the coordinate digits exactly as they were sent, with no floating-point
     * rounding.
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

    public String getLocationText() {
        return locationText;
    }

    public void setLocationText(String locationText) {
        this.locationText = locationText;
    }

    /**
     * Returns the list as held rather than a copy, so changes made through it show in this
     * request.
     */
    public List<String> getPhotoUrls() {
        return photoUrls;
    }

    public void setPhotoUrls(List<String> photoUrls) {
        this.photoUrls = photoUrls;
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    /**
     * Together with bizType and bizName this points at a related record; all three may be null
     * when the check-in has no link.
     */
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
}
