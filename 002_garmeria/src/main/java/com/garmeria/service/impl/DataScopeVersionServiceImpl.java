/*
 * Keeps one data-scope version counter per tenant in Redis; DataScopeServiceImpl puts it into its
 * rule cache key, so incrementing it makes every cached rule of that tenant miss.
 */
package com.garmeria.service.impl;

import com.garmeria.common.RedisKeys;
import com.garmeria.service.DataScopeVersionService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

/**
 * 租户数据范围版本号（Redis 计数器，版本变化即令数据范围规则缓存失效）。
 */
@Service
public class DataScopeVersionServiceImpl implements DataScopeVersionService {

    private static final Logger log = LoggerFactory.getLogger(DataScopeVersionServiceImpl.class);

    private final StringRedisTemplate redisTemplate;

    public DataScopeVersionServiceImpl(StringRedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    @Override
    public long getVersion(Long tenantId) {
        String value = redisTemplate.opsForValue().get(RedisKeys.dataScopeVersionKey(tenantId));
        if (value == null || value.isBlank()) {
            // A missing counter reads as 0.
            return 0L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            // A corrupt value is logged and also read as 0, so callers keep working with the base
            // key.
            log.warn("数据范围版本号格式错误: tenantId={}, value={}", tenantId, value);
            return 0L;
        }
    }

    @Override
    public void invalidateTenantScope(Long tenantId) {
        // A null tenant is ignored; otherwise INCR creates the key at 1 on first use.
        if (tenantId == null) {
            return;
        }
        redisTemplate.opsForValue().increment(RedisKeys.dataScopeVersionKey(tenantId));
    }
}
