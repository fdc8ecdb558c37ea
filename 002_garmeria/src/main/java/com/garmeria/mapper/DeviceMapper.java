/*
 * Maps the Device entity to the device_info table through MyBatis-Plus, and adds one hand-written
 * lookup that runs outside the tenant filter.
 */
package com.garmeria.mapper;

import com.baomidou.mybatisplus.annotation.InterceptorIgnore;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.garmeria.entity.Device;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface DeviceMapper extends BaseMapper<Device> {

    /**
     * Skips the tenant-line interceptor, so the match depends only on user id and device code.
     * Soft-deleted rows and rows whose status is not 1 are excluded, and at most one row comes
     * back, or null when none match.
     */
    @InterceptorIgnore(tenantLine = "true")
    @Select("""
            SELECT *
            FROM device_info
            WHERE user_id = #{userId}
              AND device_code = #{deviceCode}
              AND is_deleted = 0
              AND status = 1
            LIMIT 1
            """)
    Device selectActiveByUserIdAndDeviceCodeIgnoreTenant(@Param("userId") Long userId,
                                                         @Param("deviceCode") String deviceCode);
}
