/*
 * Authenticates users by username and password hash, then issues a pair of JWT tokens, access and
 * refresh, that are bound to one tenant and one random session id. Per-session state is kept in
 * Redis. login, refresh and switchTenant follow the same path: resolve the token lifetimes from
 * system parameters, optionally clear the user's other sessions for that tenant, call issueTokens,
 * then call cacheIssuedTokens. cacheIssuedTokens stores the access token, the refresh token, an
 * owner value and a per-user-per-tenant set of session ids. A refresh token is honoured only while
 * it equals the copy stored for its session and its authVersion claim equals the current version.
 * Every login attempt, successful or failed, is written to the system log.
 */
package com.garmeria.auth;

import com.garmeria.common.RedisKeys;
import com.garmeria.common.SysParamKeys;
import com.garmeria.convert.SysUserConvert;
import com.garmeria.dto.LoginRequest;
import com.garmeria.dto.SysLogDTO;
import com.garmeria.dto.TokenResponse;
import com.garmeria.entity.Device;
import com.garmeria.entity.SysUser;
import com.garmeria.mapper.DeviceMapper;
import com.garmeria.mapper.SysUserMapper;
import com.garmeria.service.AuthService;
import com.garmeria.service.AuthVersionService;
import com.garmeria.service.SysLogService;
import com.garmeria.service.SysParamService;

import io.jsonwebtoken.Claims;

import jakarta.servlet.http.HttpServletRequest;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.core.env.Environment;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

@Service
public class AuthServiceImpl implements AuthService {
    private final SysUserMapper sysUserMapper;
    private final DeviceMapper deviceMapper;
    private final SysParamService sysParamService;
    private final StringRedisTemplate stringRedisTemplate;
    private final PasswordEncoder passwordEncoder;
    private final JwtTokenProvider jwtTokenProvider;
    private final AuthVersionService authVersionService;
    private final SysLogService sysLogService;
    private final SysUserConvert sysUserConvert;
    /**
     * Resolved per call with getIfAvailable, so login logging still works when no HTTP request is
     * bound to the current thread.
     */
    private final ObjectProvider<HttpServletRequest> httpServletRequestProvider;
    /**
     * Supplies the configured defaults for token lifetimes and the captcha attempt limit, which
     * sit beneath the system parameters in precedence.
     */
    private final Environment environment;

    public AuthServiceImpl(SysUserMapper sysUserMapper,
                           DeviceMapper deviceMapper,
                           SysParamService sysParamService,
                           StringRedisTemplate stringRedisTemplate,
                           PasswordEncoder passwordEncoder,
                           JwtTokenProvider jwtTokenProvider,
                           AuthVersionService authVersionService,
                           SysLogService sysLogService,
                           ObjectProvider<HttpServletRequest> httpServletRequestProvider,
                           Environment environment,
                           SysUserConvert sysUserConvert) {
        this.sysUserMapper = sysUserMapper;
        this.deviceMapper = deviceMapper;
        this.sysParamService = sysParamService;
        this.stringRedisTemplate = stringRedisTemplate;
        this.passwordEncoder = passwordEncoder;
        this.jwtTokenProvider = jwtTokenProvider;
        this.authVersionService = authVersionService;
        this.sysLogService = sysLogService;
        this.httpServletRequestProvider = httpServletRequestProvider;
        this.environment = environment;
        this.sysUserConvert = sysUserConvert;
    }

    @Override
    public TokenResponse login(LoginRequest request, Boolean captchaEnabled) {
        long start = System.currentTimeMillis();
        try {
            // The captcha is checked only when the caller asks for it and the system parameter
            // also enables it. The check runs before the user lookup, so a bad captcha fails
            // without touching the user table.
            if (captchaEnabled && isCaptchaEnabled()) {
                validateCaptcha(request.getCaptchaId(), request.getCaptchaCode());
            }
            SysUser user = sysUserMapper.selectByUsernameIgnoreTenant(request.getUsername());
            // An unknown user, a status other than 1 and a wrong password all raise the same
            // message, so a caller cannot tell which check failed.
            if (user == null
                    || user.getStatus() != 1
                    || !passwordEncoder.matches(request.getPassword(), user.getPasswordHash())) {
                throw new IllegalArgumentException("用户名或密码错误");
            }

            List<TokenResponse.TenantInfo> availableTenants = sysUserMapper.selectTenantsByUsername(user.getUsername());
            // A platform admin with no mapped row for tenant 0 gets a synthetic SYSTEM entry at
            // the front of the list. Tenant 0 is therefore always selectable for admins.
            if (Boolean.TRUE.equals(user.getIsPlatformAdmin())) {
                boolean hasSystemTenant = availableTenants.stream()
                        .anyMatch(item -> item.getTenantId().longValue() == 0L);
                if (!hasSystemTenant) {
                    availableTenants.add(0, TokenResponse.TenantInfo.builder()
                            .tenantId(0L)
                            .tenantCode("SYSTEM")
                            .tenantName("系统平台")
                            .build());
                }
            }
            // This runs after the admin step, so only non-admin accounts with no tenant mapping
            // can fail here.
            if (availableTenants.isEmpty()) {
                throw new IllegalArgumentException("该账号未关联任何租户");
            }

            // The device code is optional. When one is given, it must belong to this user and be
            // active, or login is rejected before any session is created.
            validateOptionalDeviceCode(request.getDeviceCode(), user.getUserId());
            Long activeTenantId = resolveActiveTenantId(request, user, availableTenants);
            long accessMinutes = resolveAccessTtlMinutes();
            long refreshDays = resolveRefreshTtlDays();
            // In single-login mode, every existing session of this user in the chosen tenant is
            // removed before the new one is stored. Sessions in other tenants are kept.
            if (!isMultiLoginEnabled()) {
                clearUserTenantSessions(user.getUserId(), activeTenantId);
            }

            String sessionId = newSessionId();
            TokenResponse tokens = issueTokens(user, activeTenantId, sessionId, accessMinutes, refreshDays);
            tokens.setAvailableTenants(availableTenants);
            // cacheIssuedTokens reads only the two token strings, so setting availableTenants
            // beforehand has no effect on what is stored.
            cacheIssuedTokens(user.getUserId(), activeTenantId, sessionId, tokens, accessMinutes, refreshDays);

            // 转换用户信息为 DTO
            tokens.setUser(sysUserConvert.toDTO(user));
            
            recordLoginLog(user.getUserId(), activeTenantId, user.getUsername(), 1, "登录成功", System.currentTimeMillis() - start);
            return tokens;
        } catch (Exception e) {
            recordLoginLog(null, null, request.getUsername(), 0, e.getMessage(), System.currentTimeMillis() - start);
            throw e;
        }
    }

    @Override
    public TokenResponse refresh(String refreshToken) {
        Claims claims = jwtTokenProvider.parseToken(refreshToken);
        String tokenType = claims.get("tokenType", String.class);
        // Rejects an access token presented here, because only tokens whose tokenType claim is
        // "refresh" may renew a session.
        if (!"refresh".equals(tokenType)) {
            throw new IllegalArgumentException("无效的刷新令牌");
        }

        Long userId = claims.get("userId", Long.class);
        Long tenantId = claims.get("tenantId", Long.class);
        String sessionId = claims.get("sessionId", String.class);
        // Read as Number and widened with longValue, so an Integer or a Long claim compares the
        // same way. A missing claim counts as 0.
        Number tokenAuthVersionNum = claims.get("authVersion", Number.class);

        // The token must equal the copy stored for its session. After each refresh the stored copy
        // is overwritten, so the previous refresh token of that session stops working.
        if (!isStoredRefreshTokenValid(sessionId, refreshToken)) {
            throw new IllegalArgumentException("刷新令牌已失效");
        }

        // Raising the user's auth version for this tenant invalidates every outstanding refresh
        // token issued under the older version.
        long currentAuthVersion = authVersionService.getVersion(userId, tenantId);
        if (currentAuthVersion != (tokenAuthVersionNum == null ? 0L : tokenAuthVersionNum.longValue())) {
            throw new IllegalArgumentException("刷新令牌已失效");
        }

        long accessMinutes = resolveAccessTtlMinutes();
        long refreshDays = resolveRefreshTtlDays();

        SysUser user = sysUserMapper.selectByIdIgnoreTenant(userId);
        if (user == null || user.getStatus() != 1 || user.getIsDeleted() != 0) {
            throw new IllegalArgumentException("用户不存在或已禁用");
        }

        // The session id is reused, so the refreshed pair replaces the stored tokens of the same
        // session instead of adding a new one. This response carries no tenant list and no user
        // details.
        TokenResponse tokens = issueTokens(user, tenantId, sessionId, accessMinutes, refreshDays);
        cacheIssuedTokens(userId, tenantId, sessionId, tokens, accessMinutes, refreshDays);
        return tokens;
    }

    @Override
    public TokenResponse switchTenant(Long userId, Long targetTenantId) {
        SysUser user = sysUserMapper.selectByIdIgnoreTenant(userId);
        if (user == null || user.getStatus() != 1 || user.getIsDeleted() != 0) throw new IllegalArgumentException("用户不存在或已禁用");

        boolean hasAccess = false;
        
        // 特殊处理平台管理员的系统中心权限 (ID=0)
        if (targetTenantId == 0 && Boolean.TRUE.equals(user.getIsPlatformAdmin())) {
            hasAccess = true;
        } else {
            // 常规校验：检查关联表
            List<TokenResponse.TenantInfo> tenants = sysUserMapper.selectTenantsByUsername(user.getUsername());
            hasAccess = tenants.stream().anyMatch(t -> t.getTenantId().equals(targetTenantId));
        }

        if (!hasAccess) {
            throw new IllegalArgumentException("您不属于目标租户");
        }

        long accessMinutes = resolveAccessTtlMinutes();
        long refreshDays = resolveRefreshTtlDays();
        // Only sessions in the target tenant are cleared. The session the caller is switching away
        // from is left in place.
        if (!isMultiLoginEnabled()) {
            clearUserTenantSessions(userId, targetTenantId);
        }
        String sessionId = newSessionId();
        TokenResponse tokens = issueTokens(user, targetTenantId, sessionId, accessMinutes, refreshDays);
        cacheIssuedTokens(userId, targetTenantId, sessionId, tokens, accessMinutes, refreshDays);
        
        // 重新获取用户可切换的租户列表，并注入到 TokenResponse 中
        List<TokenResponse.TenantInfo> availableTenants = sysUserMapper.selectTenantsByUsername(user.getUsername());
        
        // 平台管理员缺少系统平台记录时，手动追加一条虚拟记录
        if (Boolean.TRUE.equals(user.getIsPlatformAdmin())) {
            boolean hasSystemTenant = availableTenants.stream()
                    .anyMatch(item -> item.getTenantId().longValue() == 0L);
            if (!hasSystemTenant) {
                availableTenants.add(0, TokenResponse.TenantInfo.builder()
                        .tenantId(0L)
                        .tenantCode("SYSTEM")
                        .tenantName("系统平台")
                        .build());
            }
        }
        tokens.setAvailableTenants(availableTenants);
        
        return tokens;
    }

    @Override
    public void logout(Long userId, Long tenantId, String sessionId) {
        // Incomplete input makes logout a silent no-op instead of an error.
        if (userId == null || tenantId == null || sessionId == null || sessionId.isBlank()) {
            return;
        }
        removeSession(userId, tenantId, sessionId);
    }

    @Override
    public String createDeviceCode(LoginRequest request, String deviceName) {
        // Unlike login, the captcha requirement here depends only on the system parameter.
        if (isCaptchaEnabled()) {
            validateCaptcha(request.getCaptchaId(), request.getCaptchaCode());
        }
        SysUser user = sysUserMapper.selectByUsernameIgnoreTenant(request.getUsername());
        if (user == null
                || user.getStatus() != 1
                || !passwordEncoder.matches(request.getPassword(), user.getPasswordHash())) {
            throw new IllegalArgumentException("用户名或密码错误");
        }

        // A random UUID with its dashes removed, which gives 32 hexadecimal characters.
        String deviceCode = UUID.randomUUID().toString().replace("-", "");
        Device device = new Device();
        device.setUserId(user.getUserId());
        // Devices are always stored under tenant 0, whatever tenants the user belongs to.
        device.setTenantId(0L);
        device.setDeviceCode(deviceCode);
        device.setDeviceName(deviceName == null ? "default" : deviceName);
        deviceMapper.insert(device);
        return deviceCode;
    }

    /**
     * Skips the check for a null or empty code. Otherwise the code must match an active device of
     * this user, looked up across all tenants.
     */
    private void validateOptionalDeviceCode(String deviceCode, Long userId) {
        if (deviceCode == null || deviceCode.isEmpty()) {
            return;
        }
        Device device = deviceMapper.selectActiveByUserIdAndDeviceCodeIgnoreTenant(userId, deviceCode);
        if (device == null) {
            throw new IllegalArgumentException("设备码无效");
        }
    }

    /**
     * The choice goes in this order: an explicit tenant code, trimmed, which must be in the list;
     * tenant 0 for platform admins; the first nonzero tenant; the first entry. For a non-admin
     * with tenants [0, 5, 9] this gives 5, and with only [0] it gives 0. The caller guarantees
     * that the list is not empty.
     */
    private Long resolveActiveTenantId(LoginRequest request, SysUser user, List<TokenResponse.TenantInfo> availableTenants) {
        if (request.getTenantCode() != null && !request.getTenantCode().trim().isEmpty()) {
            String tenantCode = request.getTenantCode().trim();
            return availableTenants.stream()
                    .filter(item -> tenantCode.equals(item.getTenantCode()))
                    .map(TokenResponse.TenantInfo::getTenantId)
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("您不属于指定租户: " + tenantCode));
        }
        if (Boolean.TRUE.equals(user.getIsPlatformAdmin())) {
            return 0L;
        }
        return availableTenants.stream()
                .map(TokenResponse.TenantInfo::getTenantId)
                .filter(id -> id.longValue() != 0L)
                .findFirst()
                .orElse(availableTenants.get(0).getTenantId());
    }

    /**
     * The IP falls back to "unknown" when no request is available. The method text is fixed,
     * whichever endpoint triggered the login.
     */
    private void recordLoginLog(Long userId, Long tenantId, String username, Integer status, String message, long duration) {
        String ip = "unknown";
        HttpServletRequest request = httpServletRequestProvider.getIfAvailable();
        if (request != null) {
            ip = request.getRemoteAddr();
        }

        SysLogDTO logDto = new SysLogDTO();
        logDto.setUserId(userId);
        logDto.setTenantId(tenantId);
        logDto.setUsername(username);
        logDto.setLogType("LOGIN");
        logDto.setModuleName("认证管理");
        logDto.setActionName("用户登录");
        logDto.setOperation("用户登录: " + username + " (" + message + ")");
        logDto.setMethod("POST /api/auth/login");
        logDto.setDuration(duration);
        logDto.setStatus(status);
        logDto.setIp(ip);
        logDto.setCreatedAt(LocalDateTime.now());

        sysLogService.recordLog(logDto);
    }

    /**
     * The checks run in order: both values present, a stored code still exists, the attempt count
     * is under the limit, and the code matches ignoring case.
     */
    private void validateCaptcha(String captchaId, String captchaCode) {
        if (captchaId == null || captchaId.isEmpty()) throw new IllegalArgumentException("验证码不能为空");
        if (captchaCode == null || captchaCode.isEmpty()) throw new IllegalArgumentException("验证码不能为空");
        String key = RedisKeys.captchaKey(captchaId);
        String stored = stringRedisTemplate.opsForValue().get(key);
        if (stored == null) throw new IllegalArgumentException("验证码已过期");

        String attemptsKey = RedisKeys.captchaAttemptsKey(captchaId);
        long attempts = 0;
        String attemptsStr = stringRedisTemplate.opsForValue().get(attemptsKey);
        if (attemptsStr != null) attempts = Long.parseLong(attemptsStr);
        // The attempt count is checked before the comparison. With a limit of 5, once five wrong
        // codes are recorded, a sixth try fails even with the correct code.
        if (attempts >= getCaptchaMaxAttempts()) throw new IllegalArgumentException("验证码已失效");

        if (!stored.equalsIgnoreCase(captchaCode)) {
            // Each wrong code increments the counter and resets its expiry to two minutes from
            // now.
            stringRedisTemplate.opsForValue().increment(attemptsKey);
            stringRedisTemplate.expire(attemptsKey, Duration.ofMinutes(2));
            throw new IllegalArgumentException("验证码错误");
        }

        // Deleting both keys on success makes each captcha usable only once.
        stringRedisTemplate.delete(key);
        stringRedisTemplate.delete(attemptsKey);
    }

    private boolean isCaptchaEnabled() {
        // The default "true" applies when the parameter is unset. Boolean.parseBoolean treats any
        // value other than "true", ignoring case, as false.
        String value = sysParamService.getCachedParamValue(SysParamKeys.CAPTCHA_ENABLED, "true");
        return Boolean.parseBoolean(value);
    }

    private boolean isMultiLoginEnabled() {
        String value = sysParamService.getCachedParamValue(SysParamKeys.TOKEN_MULTI_LOGIN_ENABLED, "true");
        return Boolean.parseBoolean(value);
    }

    /**
     * Both tokens share the same auth version and session id, read once at issue time. Only the
     * access token carries the username. Lifetimes are converted to milliseconds for the provider.
     */
    private TokenResponse issueTokens(SysUser user,
                                      Long tenantId,
                                      String sessionId,
                                      long accessMinutes,
                                      long refreshDays) {
        long authVersion = authVersionService.getVersion(user.getUserId(), tenantId);

        Map<String, Object> accessClaims = new HashMap<>();
        accessClaims.put("tokenType", "access");
        accessClaims.put("userId", user.getUserId());
        accessClaims.put("tenantId", tenantId);
        accessClaims.put("username", user.getUsername());
        accessClaims.put("authVersion", authVersion);
        accessClaims.put("sessionId", sessionId);

        Map<String, Object> refreshClaims = new HashMap<>();
        refreshClaims.put("tokenType", "refresh");
        refreshClaims.put("userId", user.getUserId());
        refreshClaims.put("tenantId", tenantId);
        refreshClaims.put("authVersion", authVersion);
        refreshClaims.put("sessionId", sessionId);

        String access = jwtTokenProvider.createToken(accessClaims, Duration.ofMinutes(accessMinutes).toMillis());
        String refresh = jwtTokenProvider.createToken(refreshClaims, Duration.ofDays(refreshDays).toMillis());

        return TokenResponse.builder()
                .accessToken(access)
                .refreshToken(refresh)
                .accessExpiresInMinutes(accessMinutes)
                .refreshExpiresInDays(refreshDays)
                .build();
    }

    private void cacheIssuedTokens(Long userId,
                                   Long tenantId,
                                   String sessionId,
                                   TokenResponse tokens,
                                   long accessMinutes,
                                   long refreshDays) {
        // Expired session ids are dropped from this user and tenant's index before the new one is
        // added, which keeps the set from growing without bound.
        pruneExpiredUserTenantSessions(userId, tenantId);

        stringRedisTemplate.opsForValue().set(
                RedisKeys.accessSessionTokenKey(sessionId),
                tokens.getAccessToken(),
                Duration.ofMinutes(accessMinutes)
        );
        // The owner value lives as long as the refresh token, not the access token. The session
        // can therefore still be traced to its user and tenant after the access token expires.
        stringRedisTemplate.opsForValue().set(
                RedisKeys.accessSessionUserKey(sessionId),
                buildSessionOwnerValue(userId, tenantId),
                Duration.ofDays(refreshDays)
        );

        stringRedisTemplate.opsForValue().set(
                RedisKeys.refreshSessionTokenKey(sessionId),
                tokens.getRefreshToken(),
                Duration.ofDays(refreshDays)
        );

        String indexKey = RedisKeys.userSessionIndexKey(userId, tenantId);
        stringRedisTemplate.opsForSet().add(indexKey, sessionId);
        // Each issue resets the index's lifetime to the full refresh period.
        stringRedisTemplate.expire(indexKey, Duration.ofDays(refreshDays));
    }

    private boolean isStoredRefreshTokenValid(String sessionId, String refreshToken) {
        if (sessionId == null || sessionId.isBlank()) {
            return false;
        }
        String cached = stringRedisTemplate.opsForValue().get(RedisKeys.refreshSessionTokenKey(sessionId));
        // A missing stored copy means the session expired or was removed, so the token counts as
        // invalid.
        return cached != null && cached.equals(refreshToken);
    }

    /**
     * Removes each indexed session's keys, then deletes the index set itself.
     */
    private void clearUserTenantSessions(Long userId, Long tenantId) {
        if (userId == null || tenantId == null) {
            return;
        }
        String indexKey = RedisKeys.userSessionIndexKey(userId, tenantId);
        Set<String> sessionIds = stringRedisTemplate.opsForSet().members(indexKey);
        if (sessionIds == null || sessionIds.isEmpty()) {
            return;
        }
        for (String sessionId : sessionIds) {
            removeSession(userId, tenantId, sessionId);
        }
        stringRedisTemplate.delete(indexKey);
    }

    private void pruneExpiredUserTenantSessions(Long userId, Long tenantId) {
        if (userId == null || tenantId == null) {
            return;
        }
        String indexKey = RedisKeys.userSessionIndexKey(userId, tenantId);
        Set<String> sessionIds = stringRedisTemplate.opsForSet().members(indexKey);
        if (sessionIds == null || sessionIds.isEmpty()) {
            return;
        }

        // A session is kept while either its access or its refresh key still exists. Otherwise its
        // id leaves the set and its owner key is deleted. Null or blank ids are removed without
        // touching other keys.
        for (String sessionId : sessionIds) {
            if (sessionId != null
                    && !sessionId.isBlank()
                    && isSessionAlive(sessionId)) {
                continue;
            }
            stringRedisTemplate.opsForSet().remove(indexKey, sessionId);
            if (sessionId != null && !sessionId.isBlank()) {
                stringRedisTemplate.delete(RedisKeys.accessSessionUserKey(sessionId));
            }
        }
    }

    private void removeSession(Long userId, Long tenantId, String sessionId) {
        List<String> keys = new ArrayList<>();
        keys.add(RedisKeys.accessSessionTokenKey(sessionId));
        keys.add(RedisKeys.accessSessionUserKey(sessionId));
        keys.add(RedisKeys.refreshSessionTokenKey(sessionId));
        // All three keys are deleted in a single call, and then the id is removed from the index
        // set.
        stringRedisTemplate.delete(keys);
        stringRedisTemplate.opsForSet().remove(RedisKeys.userSessionIndexKey(userId, tenantId), sessionId);
    }

    private boolean isSessionAlive(String sessionId) {
        // A null answer from hasKey is treated as absent.
        return Boolean.TRUE.equals(stringRedisTemplate.hasKey(RedisKeys.accessSessionTokenKey(sessionId)))
                || Boolean.TRUE.equals(stringRedisTemplate.hasKey(RedisKeys.refreshSessionTokenKey(sessionId)));
    }

    private String buildSessionOwnerValue(Long userId, Long tenantId) {
        // For example, user 42 in tenant 7 gives "42:7".
        return userId + ":" + tenantId;
    }

    private String newSessionId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private long parseLong(String value, long defaultValue) {
        // Any parsing failure, including a null value, returns the default.
        try {
            return Long.parseLong(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private long resolveAccessTtlMinutes() {
        // Precedence is the system parameter, then the environment property, then 30 minutes.
        return resolveLongParam(SysParamKeys.TOKEN_ACCESS_TTL_MINUTES,
                environment.getProperty("garmeria.app.token.access-default-minutes", Long.class),
                30L);
    }

    private long resolveRefreshTtlDays() {
        // The same precedence as the access lifetime, with 7 days as the last default.
        return resolveLongParam(SysParamKeys.TOKEN_REFRESH_TTL_DAYS,
                environment.getProperty("garmeria.app.token.refresh-default-days", Long.class),
                7L);
    }

    private int getCaptchaMaxAttempts() {
        // Defaults to 5 attempts when the property is unset.
        return environment.getProperty("garmeria.app.captcha.max-attempts",
                Integer.class,
                5);
    }

    private long resolveLongParam(String paramKey, Long configuredValue, long hardDefaultValue) {
        // A missing or non-positive configured value falls back to the hard default. For example,
        // if the configured value is null and the default is 30, the parameter "abc" gives 30, "0"
        // gives 30 and "15" gives 15.
        long fallbackValue = configuredValue != null && configuredValue > 0 ? configuredValue : hardDefaultValue;
        String value = sysParamService.getCachedParamValue(paramKey, String.valueOf(fallbackValue));
        long parsed = parseLong(value, fallbackValue);
        return parsed > 0 ? parsed : fallbackValue;
    }
}
