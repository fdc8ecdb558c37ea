/*
 * Caches token-check results in Redis as JSON, keyed by user, tenant and authorization version.
 * Because the version is part of the key, raising it makes lookups miss the old entry, which then
 * stays until its two-hour TTL expires. JSON read and write failures are logged and treated as a
 * cache miss or a skipped write, so callers fall back to a full check.
 */
package com.garmeria.service.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garmeria.common.RedisKeys;
import com.garmeria.dto.InternalAuthCheckResponse;
import com.garmeria.service.AuthContextCacheService;

import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

/**
 * 令牌校验结果缓存（按用户、租户、授权版本号存 JSON）。
 */
@Service
public class AuthContextCacheServiceImpl implements AuthContextCacheService {

    private static final Logger log = LoggerFactory.getLogger(AuthContextCacheServiceImpl.class);
    /**
     * Lifetime of each entry; entries under superseded versions disappear only through this expiry
     * or evictAuthContext.
     */
    private static final Duration TTL = Duration.ofHours(2);

    private final StringRedisTemplate redisTemplate;
    private final ObjectMapper objectMapper;

    public AuthContextCacheServiceImpl(StringRedisTemplate redisTemplate, ObjectMapper objectMapper) {
        this.redisTemplate = redisTemplate;
        this.objectMapper = objectMapper;
    }

    @Override
    public InternalAuthCheckResponse getValidAuthContext(Long userId, Long tenantId, long version) {
        String json = redisTemplate.opsForValue().get(RedisKeys.authContextKey(userId, tenantId, version));
        // An absent or blank value is a miss, reported as null.
        if (json == null || json.isBlank()) {
            return null;
        }
        try {
            return objectMapper.readValue(json, InternalAuthCheckResponse.class);
        } catch (JsonProcessingException e) {
            // A corrupt entry is logged and reported as a miss rather than thrown; it is not
            // deleted here.
            log.warn("授权上下文缓存解析失败: userId={}, tenantId={}", userId, tenantId, e);
            return null;
        }
    }

    @Override
    public void cacheValidAuthContext(Long userId, Long tenantId, long version, InternalAuthCheckResponse response) {
        // Null is not stored, so a later lookup for this key still misses.
        if (response == null) {
            return;
        }
        try {
            redisTemplate.opsForValue().set(RedisKeys.authContextKey(userId, tenantId, version),
                    objectMapper.writeValueAsString(response), TTL);
        } catch (JsonProcessingException e) {
            log.warn("授权上下文缓存写入失败: userId={}, tenantId={}", userId, tenantId, e);
        }
    }

    @Override
    public void evictAuthContext(Long userId, Long tenantId, long version) {
        // Deletes only the entry for the given version; entries under other versions stay until
        // they expire.
        redisTemplate.delete(RedisKeys.authContextKey(userId, tenantId, version));
    }
}
