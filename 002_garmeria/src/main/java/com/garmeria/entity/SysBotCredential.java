/*
 * Bot credential row in sys_bot_credential that ties a botId to a user. It does not extend
 * BaseEntity, so it keeps its own audit columns, and no tenant or timestamp fields are
 * auto-filled.
 */
package com.garmeria.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

/** MCP 机器人凭证（id 由数据库生成，status "0" 为启用） */
@Data
@TableName("sys_bot_credential")
public class SysBotCredential {
    @TableId(type = IdType.AUTO)
    private Long id;
    private String botId;
    private String secretHash;
    private String secretSalt;
    private Long userId;
    private String status;
    private LocalDateTime expireTime;
    private LocalDateTime lastAccessTime;
    private String lastAccessIp;
    private String remark;
    private String createBy;
    private LocalDateTime createTime;
    private String updateBy;
    private LocalDateTime updateTime;
}
