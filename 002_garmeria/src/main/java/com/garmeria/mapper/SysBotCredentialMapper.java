/*
 * Reads and writes bot credentials in sys_bot_credential with explicit SQL, and every statement is
 * exempted from the MyBatis-Plus tenant-line interceptor. A credential is found by bot id or by
 * owning user and is inserted with every column supplied by the caller. It is rewritten by primary
 * key, and it is touched separately to record the latest access time and address.
 */
package com.garmeria.mapper;

import com.baomidou.mybatisplus.annotation.InterceptorIgnore;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.garmeria.entity.SysBotCredential;

import java.time.LocalDateTime;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface SysBotCredentialMapper extends BaseMapper<SysBotCredential> {

    /**
     * Returns at most one row with no ordering and no status or expiry filter, so callers must
     * check status and expire_time themselves.
     */
    @InterceptorIgnore(tenantLine = "true")
    @Select("SELECT * FROM sys_bot_credential WHERE bot_id = #{botId} LIMIT 1")
    SysBotCredential selectByBotId(@Param("botId") String botId);

    /**
     * When a user has several credentials, ordering by id picks the one with the lowest id, so
     * repeated calls return the same row.
     */
    @InterceptorIgnore(tenantLine = "true")
    @Select("SELECT * FROM sys_bot_credential WHERE user_id = #{userId} ORDER BY id ASC LIMIT 1")
    SysBotCredential selectByUserId(@Param("userId") Long userId);

    /**
     * Every listed column, audit fields included, is bound from the credential object, so the
     * caller must fill the create and update times itself. The id column is not written by this
     * statement, and the return value is the affected row count.
     */
    @InterceptorIgnore(tenantLine = "true")
    @Insert("""
            INSERT INTO sys_bot_credential (
                bot_id,
                secret_hash,
                secret_salt,
                user_id,
                status,
                expire_time,
                last_access_time,
                last_access_ip,
                remark,
                create_by,
                create_time,
                update_by,
                update_time
            ) VALUES (
                #{botId},
                #{secretHash},
                #{secretSalt},
                #{userId},
                #{status},
                #{expireTime},
                #{lastAccessTime},
                #{lastAccessIp},
                #{remark},
                #{createBy},
                #{createTime},
                #{updateBy},
                #{updateTime}
            )
            """)
    int insertCredential(SysBotCredential credential);

    /**
     * Overwrites bot id, secret hash and salt, status, expiry and update audit fields by id in one
     * statement, so null fields on the object are written as NULL rather than skipped. user_id,
     * remark, the access columns and the creation audit columns are left untouched.
     */
    @InterceptorIgnore(tenantLine = "true")
    @Update("""
            UPDATE sys_bot_credential
            SET bot_id = #{botId},
                secret_hash = #{secretHash},
                secret_salt = #{secretSalt},
                status = #{status},
                expire_time = #{expireTime},
                update_by = #{updateBy},
                update_time = #{updateTime}
            WHERE id = #{id}
            """)
    int updateCredential(SysBotCredential credential);

    /**
     * Changes only the access-tracking columns and update_time, leaving secret, salt and status as
     * they are. It returns the affected row count, which is 0 when no row has that id.
     */
    @InterceptorIgnore(tenantLine = "true")
    @Update("""
            UPDATE sys_bot_credential
            SET last_access_time = #{lastAccessTime},
                last_access_ip = #{lastAccessIp},
                update_time = #{updateTime}
            WHERE id = #{id}
            """)
    int updateAccessInfo(@Param("id") Long id,
                         @Param("lastAccessTime") LocalDateTime lastAccessTime,
                         @Param("lastAccessIp") String lastAccessIp,
                         @Param("updateTime") LocalDateTime updateTime);
}
