/*
 * MyBatis-Plus entity mapped to table sys_platform_config: a row keyed by id with text and image
 * URL fields, and Lombok @Data generating getters, setters, equals and toString.
 */
package com.garmeria.entity;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

@Data
@TableName("sys_platform_config")
public class SysPlatformConfig {
    @TableId
    private Long id;
    private String projectName;
    private String logoUrl;
    private String iconUrl;
    private String loginBgUrl;
    private String icpInfo;
    private String copyrightInfo;
    private String systemDescription;
}
