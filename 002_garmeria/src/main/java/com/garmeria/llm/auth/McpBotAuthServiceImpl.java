/*
 * Authenticates a bot caller from its id and secret and turns the bound user account into a
 * LoginUser for the request. authenticate checks the inputs, then the stored credential's status,
 * expiry and hashed secret, then the bound user's deletion and status flags, throwing
 * McpAuthenticationException at the first failure. resolveTenantId picks the tenant from the
 * optional header and the user's memberships, and that tenant drives the permission lookup and
 * both admin flags. The credential's access info is updated only after every check has passed.
 */
package com.garmeria.llm.auth;

import com.garmeria.entity.SysBotCredential;
import com.garmeria.entity.SysUser;
import com.garmeria.mapper.SysBotCredentialMapper;
import com.garmeria.mapper.SysTenantUserMapper;
import com.garmeria.mapper.SysUserMapper;
import com.garmeria.security.LoginUser;
import com.garmeria.service.AuthScopeService;
import com.garmeria.service.SysPermissionService;

import java.time.LocalDateTime;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

@Service
public class McpBotAuthServiceImpl implements McpBotAuthService {

    /**
     * The credential status value treated as enabled; the stored status is trimmed before
     * comparing, so " 0" also passes.
     */
    private static final String ACTIVE_STATUS = "0";

    private final SysBotCredentialMapper sysBotCredentialMapper;
    private final SysUserMapper sysUserMapper;
    private final SysTenantUserMapper sysTenantUserMapper;
    private final SysPermissionService sysPermissionService;
    private final AuthScopeService authScopeService;
    private final PasswordEncoder passwordEncoder;

    public McpBotAuthServiceImpl(SysBotCredentialMapper sysBotCredentialMapper,
            SysUserMapper sysUserMapper,
            SysTenantUserMapper sysTenantUserMapper,
            SysPermissionService sysPermissionService,
            AuthScopeService authScopeService,
            PasswordEncoder passwordEncoder) {
        this.sysBotCredentialMapper = sysBotCredentialMapper;
        this.sysUserMapper = sysUserMapper;
        this.sysTenantUserMapper = sysTenantUserMapper;
        this.sysPermissionService = sysPermissionService;
        this.authScopeService = authScopeService;
        this.passwordEncoder = passwordEncoder;
    }

    @Override
    public LoginUser authenticate(String botId, String botSecret, String requestedTenantHeader, String clientIp) {
        if (isBlank(botId) || isBlank(botSecret)) {
            throw new McpAuthenticationException("X-Bot-Id and X-Bot-Secret are required");
        }

        // An unknown id and a wrong secret raise the same "Invalid bot credentials" message.
        SysBotCredential credential = sysBotCredentialMapper.selectByBotId(botId.trim());
        if (credential == null) {
            throw new McpAuthenticationException("Invalid bot credentials");
        }
        if (!ACTIVE_STATUS.equals(trimToEmpty(credential.getStatus()))) {
            throw new McpAuthenticationException("Bot credential is disabled");
        }

        LocalDateTime now = LocalDateTime.now();
        // A null expiry means the credential never expires; the same now is later written in the
        // access update.
        if (credential.getExpireTime() != null && credential.getExpireTime().isBefore(now)) {
            throw new McpAuthenticationException("Bot credential has expired");
        }
        // A blank stored hash fails before the encoder is called, so a credential without a stored
        // hash can never match.
        if (isBlank(credential.getSecretHash()) || !passwordEncoder.matches(botSecret, credential.getSecretHash())) {
            throw new McpAuthenticationException("Invalid bot credentials");
        }

        SysUser user = sysUserMapper.selectByIdIgnoreTenant(credential.getUserId());
        // The user must have isDeleted exactly 0 and status exactly 1; a null in either field
        // means rejection.
        if (user == null || user.getIsDeleted() == null || user.getIsDeleted() != 0
                || user.getStatus() == null || user.getStatus() != 1) {
            throw new McpAuthenticationException("Bound user is unavailable");
        }

        Long tenantId = resolveTenantId(user, requestedTenantHeader);
        Set<String> permissionCodes = sysPermissionService.listPermissionCodesByUserId(user.getUserId(), tenantId);
        // Copies the codes into an insertion-ordered set, using an empty set when the service
        // returns null.
        Set<String> permissions = permissionCodes == null ? new LinkedHashSet<>() : new LinkedHashSet<>(permissionCodes);
        // Platform admin rights apply only in tenant 0; a platform admin who asked for tenant 5
        // gets false here.
        boolean currentPlatformAdmin = Boolean.TRUE.equals(user.getIsPlatformAdmin()) && Long.valueOf(0L).equals(tenantId);
        boolean tenantAdmin = authScopeService.isTenantAdmin(user.getUserId(), tenantId);

        LoginUser loginUser = new LoginUser(
                user.getUserId(),
                tenantId,
                user.getUsername(),
                currentPlatformAdmin,
                tenantAdmin,
                permissions);
        loginUser.setDisplayName(user.getDisplayName());

        // Both timestamp arguments receive the same now value computed before the checks.
        sysBotCredentialMapper.updateAccessInfo(credential.getId(), now, clientIp, now);
        return loginUser;
    }

    /**
     * An explicit header wins if the user is a platform admin asking for 0 or a member of that
     * tenant, and is otherwise rejected. Without a header, a platform admin gets 0 and an ordinary
     * user gets their single tenant. Example: with memberships [3, 7], no header fails and header
     * "7" returns 7.
     */
    private Long resolveTenantId(SysUser user, String requestedTenantHeader) {
        Long requestedTenantId = parseTenantId(requestedTenantHeader);
        boolean platformAdmin = Boolean.TRUE.equals(user.getIsPlatformAdmin());
        List<Long> memberTenantIds = sysTenantUserMapper.selectTenantIdsByUserIdIgnoreTenant(user.getUserId());
        // A null list is treated as no memberships, so the contains and size checks below still
        // work.
        if (memberTenantIds == null) {
            memberTenantIds = List.of();
        }

        if (requestedTenantId != null) {
            if (requestedTenantId == 0L && platformAdmin) {
                return 0L;
            }
            if (memberTenantIds.contains(requestedTenantId)) {
                return requestedTenantId;
            }
            throw new McpAuthenticationException("Bot user does not belong to the requested tenant");
        }

        if (platformAdmin) {
            return 0L;
        }
        if (memberTenantIds.isEmpty()) {
            throw new McpAuthenticationException("Bot user is not bound to any tenant");
        }
        if (memberTenantIds.size() > 1) {
            throw new McpAuthenticationException("X-Tenant-Id is required when the bot user belongs to multiple tenants");
        }
        return memberTenantIds.get(0);
    }

    /**
     * Returns null for a missing or blank header. " 12 " parses to 12, while "abc" raises an
     * authentication error instead of NumberFormatException.
     */
    private Long parseTenantId(String requestedTenantHeader) {
        if (isBlank(requestedTenantHeader)) {
            return null;
        }
        try {
            return Long.valueOf(requestedTenantHeader.trim());
        } catch (NumberFormatException ex) {
            throw new McpAuthenticationException("X-Tenant-Id must be numeric");
        }
    }

    private String trimToEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
