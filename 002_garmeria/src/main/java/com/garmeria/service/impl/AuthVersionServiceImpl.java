/*
 * Keeps a per-user, per-tenant authorization version as a Redis counter. Readers get 0 while the
 * counter does not exist, and each invalidation increments it, so any token or cached context tied
 * to an older number stops matching.
 */
package com.garmeria.service.impl;

import com.garmeria.common.RedisKeys;
import com.garmeria.service.AuthVersionService;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

/**
 * 用户在租户内的授权版本号（Redis 计数器，令牌内嵌版本号用于吊销）。
 */
@Service
public class AuthVersionServiceImpl implements AuthVersionService {

    private static final Logger log = LoggerFactory.getLogger(AuthVersionServiceImpl.class);

    private final StringRedisTemplate redisTemplate;

    public AuthVersionServiceImpl(StringRedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    @Override
    public long getVersion(Long userId, Long tenantId) {
        String value = redisTemplate.opsForValue().get(RedisKeys.authVersionKey(userId, tenantId));
        if (value == null || value.isBlank()) {
            // An absent counter reads as 0, the same as never invalidated.
            return 0L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            // A corrupt value is logged and read as 0 rather than failing the caller.
            log.warn("授权版本号格式错误: userId={}, tenantId={}, value={}", userId, tenantId, value);
            return 0L;
        }
    }

    @Override
    public void invalidateUserTenantAuth(Long userId, Long tenantId) {
        if (userId == null || tenantId == null) {
            return;
        }
        // Redis INCR creates a missing key at 1, so the first invalidation moves the version from
        // 0 to 1.
        redisTemplate.opsForValue().increment(RedisKeys.authVersionKey(userId, tenantId));
    }

    @Override
    public void invalidateUsersTenantAuth(Collection<Long> userIds, Long tenantId) {
        // A null collection is a no-op; null ids inside it, or a null tenant, are skipped by the
        // single-user check.
        if (userIds == null) {
            return;
        }
        for (Long userId : userIds) {
            invalidateUserTenantAuth(userId, tenantId);
        }
    }
}
