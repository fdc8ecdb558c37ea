/*
 * Turns a bearer access token into a Spring Security authentication for the request. The token is
 * cut from the configured header and checked by TokenValidationService, and the identity it yields
 * becomes a LoginUser whose permission codes are the granted authorities. Requests without a token
 * continue unauthenticated, and so do requests with an invalid token, which also store the failure
 * reason as a request attribute. On success the request is wrapped, so the token's user and tenant
 * IDs replace any client-sent headers of the same name downstream.
 */
package com.garmeria.auth;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garmeria.config.properties.GarmeRiaProperties;
import com.garmeria.dto.InternalAuthCheckResponse;
import com.garmeria.security.GarmeRiaAuthenticationEntryPoint;
import com.garmeria.security.LoginUser;
import com.garmeria.service.TokenValidationService;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 校验访问令牌，写入 SecurityContext，并把令牌中的用户/租户 ID 作为 X-User-Id / X-Tenant-Id 请求头传给下游。
 */
public class JwtAuthenticationFilter extends OncePerRequestFilter {

    private static final Logger log = LoggerFactory.getLogger(JwtAuthenticationFilter.class);

    private final TokenValidationService tokenValidationService;
    private final GarmeRiaProperties properties;

    public JwtAuthenticationFilter(JwtTokenProvider jwtTokenProvider,
                                   TokenValidationService tokenValidationService,
                                   GarmeRiaProperties properties,
                                   ObjectMapper objectMapper) {
        this.tokenValidationService = tokenValidationService;
        this.properties = properties;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        // An authentication set earlier in the chain is kept, and the token is not checked again.
        if (SecurityContextHolder.getContext().getAuthentication() != null) {
            chain.doFilter(request, response);
            return;
        }
        String header = request.getHeader(properties.getSecurity().getAuthHeader());
        String prefix = properties.getSecurity().getTokenPrefix();
        // The prefix match is case-sensitive. With the default "Bearer ", a header of "bearer abc"
        // is ignored and the request continues anonymously.
        if (header == null || !header.startsWith(prefix)) {
            chain.doFilter(request, response);
            return;
        }
        // With the prefix "Bearer ", the header "Bearer  abc " yields the token "abc" after
        // trimming.
        String token = header.substring(prefix.length()).trim();
        InternalAuthCheckResponse result = tokenValidationService.validateAccessToken(token);
        if (!result.isValid()) {
            // 免登录路径照常放行；受保护路径由 GarmeRiaAuthenticationEntryPoint 带上原因答 401
            log.debug("访问令牌无效: {} {}", request.getRequestURI(), result.getMessage());
            request.setAttribute(GarmeRiaAuthenticationEntryPoint.AUTH_ERROR_ATTRIBUTE, result.getMessage());
            chain.doFilter(request, response);
            return;
        }

        // A null permission set becomes empty, so the authority mapping below cannot fail.
        Set<String> permissions = result.getPermissions() != null ? result.getPermissions() : Collections.emptySet();
        LoginUser loginUser = new LoginUser(result.getUserId(), result.getTenantId(), result.getUsername(),
                result.isPlatformAdmin(), result.isTenantAdmin(), permissions);
        // Each permission code becomes one authority of the same name. Credentials are null
        // because the token has already been checked.
        UsernamePasswordAuthenticationToken authentication = new UsernamePasswordAuthenticationToken(
                loginUser, null, permissions.stream().map(SimpleGrantedAuthority::new).toList());
        // A new context is built and installed instead of changing the current one in place.
        SecurityContext context = SecurityContextHolder.createEmptyContext();
        context.setAuthentication(authentication);
        SecurityContextHolder.setContext(context);

        // Insertion order is kept, so X-User-Id is listed before X-Tenant-Id by getHeaderNames. A
        // null ID adds no entry, which leaves any header of that name as the client sent it.
        Map<String, String> identityHeaders = new LinkedHashMap<>();
        if (loginUser.getUserId() != null) {
            identityHeaders.put("X-User-Id", String.valueOf(loginUser.getUserId()));
        }
        if (loginUser.getTenantId() != null) {
            identityHeaders.put("X-Tenant-Id", String.valueOf(loginUser.getTenantId()));
        }
        // Only this authenticated path wraps the request; every earlier return hands the original
        // request on.
        chain.doFilter(new IdentityHeaderRequestWrapper(request, identityHeaders), response);
    }

    /** 以令牌中的身份覆盖客户端传入的同名请求头。 */
    private static final class IdentityHeaderRequestWrapper extends HttpServletRequestWrapper {

        /**
         * Maps a header name to its value. Lookups compare names ignoring case, as HTTP header
         * names are case-insensitive.
         */
        private final Map<String, String> overrides;

        IdentityHeaderRequestWrapper(HttpServletRequest request, Map<String, String> overrides) {
            super(request);
            this.overrides = overrides;
        }

        /**
         * A linear scan with case-insensitive comparison, so "x-user-id" finds "X-User-Id". It
         * returns null when the name is not overridden.
         */
        private String override(String name) {
            for (Map.Entry<String, String> entry : overrides.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(name)) {
                    return entry.getValue();
                }
            }
            return null;
        }

        @Override
        public String getHeader(String name) {
            String value = override(name);
            return value != null ? value : super.getHeader(name);
        }

        @Override
        public Enumeration<String> getHeaders(String name) {
            String value = override(name);
            // An overridden header yields exactly one value, which hides every client-sent value
            // of that name.
            return value != null ? Collections.enumeration(List.of(value)) : super.getHeaders(name);
        }

        @Override
        public Enumeration<String> getHeaderNames() {
            // Overridden names come first, then the original names that match no override, so a
            // client's "x-tenant-id" is not listed twice.
            List<String> names = new ArrayList<>(overrides.keySet());
            Enumeration<String> original = super.getHeaderNames();
            // A null enumeration from the container is tolerated and yields only the override
            // names.
            while (original != null && original.hasMoreElements()) {
                String name = original.nextElement();
                if (override(name) == null) {
                    names.add(name);
                }
            }
            return Collections.enumeration(names);
        }
    }
}
