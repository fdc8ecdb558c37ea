/*
 * Decides whether an access token is valid and builds the caller's auth context: user, tenant,
 * admin flags and permission codes. validateAccessToken runs its checks in a fixed order (JWT
 * parse and type, claim presence, Redis session match, auth version, cached context, then user and
 * tenant rows) and stops at the first failure through invalid. A successful result is cached per
 * user, tenant and auth version, and permissions are cached under a version-scoped Redis key, so a
 * version change through AuthVersionService leaves both earlier caches unread. Exceptions become
 * invalid responses instead of propagating.
 */
package com.garmeria.service.impl;

import com.garmeria.auth.JwtTokenProvider;
import com.garmeria.common.RedisKeys;
import com.garmeria.dto.InternalAuthCheckResponse;
import com.garmeria.entity.SysTenant;
import com.garmeria.entity.SysUser;
import com.garmeria.mapper.SysTenantMapper;
import com.garmeria.mapper.SysUserMapper;
import com.garmeria.service.AuthContextCacheService;
import com.garmeria.service.AuthScopeService;
import com.garmeria.service.AuthVersionService;
import com.garmeria.service.SysParamService;
import com.garmeria.service.SysPermissionService;
import com.garmeria.service.TokenValidationService;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.JwtException;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Set;

import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

/**
 * auth-service 内置校验服务。
 */
@Service
public class TokenValidationServiceImpl implements TokenValidationService {

    private final JwtTokenProvider jwtTokenProvider;
    private final SysPermissionService sysPermissionService;
    private final SysTenantMapper sysTenantMapper;
    private final SysUserMapper sysUserMapper;
    private final SysParamService sysParamService;
    private final StringRedisTemplate redisTemplate;
    private final AuthContextCacheService authContextCacheService;
    private final AuthScopeService authScopeService;
    private final AuthVersionService authVersionService;

    public TokenValidationServiceImpl(JwtTokenProvider jwtTokenProvider,
                                      SysPermissionService sysPermissionService,
                                      SysTenantMapper sysTenantMapper,
                                      SysUserMapper sysUserMapper,
                                      SysParamService sysParamService,
                                      StringRedisTemplate redisTemplate,
                                      AuthContextCacheService authContextCacheService,
                                      AuthScopeService authScopeService,
                                      AuthVersionService authVersionService) {
        this.jwtTokenProvider = jwtTokenProvider;
        this.sysPermissionService = sysPermissionService;
        this.sysTenantMapper = sysTenantMapper;
        this.sysUserMapper = sysUserMapper;
        this.sysParamService = sysParamService;
        this.redisTemplate = redisTemplate;
        this.authContextCacheService = authContextCacheService;
        this.authScopeService = authScopeService;
        this.authVersionService = authVersionService;
    }

    /**
     * Returns a response object on every path; failures carry valid=false, a message and an empty
     * permission set rather than an exception.
     */
    @Override
    public InternalAuthCheckResponse validateAccessToken(String token) {
        InternalAuthCheckResponse response = new InternalAuthCheckResponse();

        try {
            Claims claims = jwtTokenProvider.parseToken(token);

            String tokenType = claims.get("tokenType", String.class);
            if (!"access".equals(tokenType)) {
                return invalid(response, "Invalid access token");
            }

            Long userId = claims.get("userId", Long.class);
            Long tenantId = claims.get("tenantId", Long.class);
            // A missing tenantId claim maps to 0, which the rest of the method treats as the
            // platform context: no tenant row check, and the only context in which platform admin
            // rights switch on.
            Long activeTenantId = tenantId != null ? tenantId : 0L;
            String username = claims.get("username", String.class);
            String sessionId = claims.get("sessionId", String.class);
            Number tokenAuthVersionNum = claims.get("authVersion", Number.class);

            if (userId == null || username == null || username.isBlank() || sessionId == null || sessionId.isBlank()) {
                return invalid(response, "Invalid token");
            }

            // 会话校验
            String storedAccessToken = redisTemplate.opsForValue().get(RedisKeys.accessSessionTokenKey(sessionId));
            // The token must equal the one stored for its session, so a token replaced by a newer
            // one for the same session, or a session whose key is gone, fails even while the JWT
            // itself is unexpired.
            if (storedAccessToken == null || !storedAccessToken.equals(token)) {
                return invalid(response, "Login expired");
            }

            // 版本号校验
            long currentAuthVersion = authVersionService.getVersion(userId, activeTenantId);
            // Tokens without an authVersion claim count as version 0; any mismatch with the
            // current version, e.g. token 3 against stored 4, rejects the token.
            long requestAuthVersion = tokenAuthVersionNum == null ? 0L : tokenAuthVersionNum.longValue();
            if (currentAuthVersion != requestAuthVersion) {
                return invalid(response, "Token revoked");
            }

            // 获取缓存上下文
            InternalAuthCheckResponse cachedResponse = authContextCacheService.getValidAuthContext(userId, activeTenantId, currentAuthVersion);
            // Reached only after the session and version checks pass; a hit returns the stored
            // context directly, skipping the user and tenant lookups and permission loading below.
            if (cachedResponse != null) {
                return cachedResponse;
            }

            // 用户状态校验
            SysUser user = sysUserMapper.selectByIdIgnoreTenant(userId);
            if (user == null || user.getStatus() != 1 || user.getIsDeleted() != 0) {
                return invalid(response, "User account is disabled or deleted");
            }

            // 租户状态及到期时间校验
            if (!Long.valueOf(0L).equals(activeTenantId)) {
                SysTenant tenant = sysTenantMapper.selectByIdIgnoreTenant(activeTenantId);
                if (tenant == null || tenant.getStatus() != 1) {
                    return invalid(response, "Tenant is disabled");
                }
                
                if (tenant.getExpireTime() != null) {
                    LocalDateTime now = LocalDateTime.now();
                    if (now.isAfter(tenant.getExpireTime())) {
                        // With expireTime E and grace days 3, graceEndTime is E plus 3 days: a
                        // request at E plus 2 days passes, one at E plus 4 days is rejected. The
                        // default "0" stops access right after E. A non-numeric parameter makes
                        // parseInt throw, which the generic catch reports as "Token validation
                        // failed".
                        String graceDaysStr = sysParamService.getParamValue("sys.tenant.grace_period_days", "0");
                        int graceDays = Integer.parseInt(graceDaysStr);
                        LocalDateTime graceEndTime = tenant.getExpireTime().plusDays(graceDays);
                        // 如果当前时间在（到期时间 + 宽容期天数）之后，说明彻底过期，禁止访问
                        if (now.isAfter(graceEndTime)) {
                            return invalid(response, "Tenant subscription expired");
                        }
                    }
                }
            }

            // 权限加载
            Set<String> permissions = loadPermissions(userId, activeTenantId, currentAuthVersion);

            // 平台管理员判断
            boolean hasPlatformAdminPrivilege = Boolean.TRUE.equals(user.getIsPlatformAdmin());
            // 如果当前无租户（即处于平台方上下文）且具有平台管理标，则真正激活平台管理员
            boolean isCurrentPlatformAdmin = hasPlatformAdminPrivilege && Long.valueOf(0L).equals(activeTenantId);
            boolean isTenantAdmin = authScopeService.isTenantAdmin(userId, activeTenantId);

            // 构造并填充响应对象
            response.setValid(true);
            response.setUserId(userId);
            response.setTenantId(activeTenantId);
            response.setUsername(username);
            response.setPlatformAdmin(isCurrentPlatformAdmin);
            response.setTenantAdmin(isTenantAdmin);
            response.setPermissions(permissions);
            response.setMessage("OK");

            // 缓存校验结果
            authContextCacheService.cacheValidAuthContext(userId, activeTenantId, currentAuthVersion, response);
            return response;
        } catch (ExpiredJwtException ex) {
            return invalid(response, "Token expired");
        } catch (JwtException ex) {
            return invalid(response, "Invalid token");
        } catch (Exception ex) {
            return invalid(response, "Token validation failed");
        }
    }

    /**
     * 加载权限码集合，并在必要时回填权限缓存。
     */
    private Set<String> loadPermissions(Long userId, Long tenantId, long authVersion) {
        // The key includes authVersion, so permissions cached under an older version are never
        // read once the version changes.
        String permKey = RedisKeys.authPermKey(userId, tenantId, authVersion);
        String cachedPerms = redisTemplate.opsForValue().get(permKey);
        // The cached value holds codes joined by commas and is turned into an immutable set.
        if (cachedPerms != null && !cachedPerms.trim().isEmpty()) {
            return Set.of(cachedPerms.split(","));
        }

        Set<String> permissions = sysPermissionService.listPermissionCodesByUserId(userId, tenantId);
        // An empty result is not written to Redis, so users without permissions reach
        // SysPermissionService on every uncached validation.
        if (permissions == null || permissions.isEmpty()) {
            return Collections.emptySet();
        }

        // Entries expire after two hours whether or not the version changes.
        redisTemplate.opsForValue().set(permKey, String.join(",", permissions), Duration.ofHours(2));
        return permissions;
    }

    /**
     * Reuses the caller's response object and replaces its permissions with an empty set so a
     * rejected result carries no permission codes.
     */
    private InternalAuthCheckResponse invalid(InternalAuthCheckResponse response, String message) {
        response.setValid(false);
        response.setMessage(message);
        response.setPermissions(Collections.emptySet());
        return response;
    }
}
