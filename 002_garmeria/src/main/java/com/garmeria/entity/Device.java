/*
 * Device row of the device_info table, tying a device code and name to a user, with common columns
 * from BaseEntity.
 */
package com.garmeria.entity;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** 登录设备 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("device_info")
public class Device extends BaseEntity {
    @TableId
    private Long deviceId;
    private Long userId;
    private String deviceCode;
    private String deviceName;
}
