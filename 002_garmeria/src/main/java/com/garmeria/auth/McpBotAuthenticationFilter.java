/*
 * Authenticates requests under /mcp with bot credentials instead of a bearer token. The bot id,
 * the secret, the tenant header and the client address go to McpBotAuthService, and the LoginUser
 * it returns becomes the request's Spring Security authentication. Other paths pass through
 * untouched. A failed check ends the request here with HTTP 401 and a JSON-RPC 2.0 error body, so
 * the rest of the chain never runs for it.
 */
package com.garmeria.auth;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garmeria.llm.auth.McpAuthenticationException;
import com.garmeria.llm.auth.McpBotAuthService;
import com.garmeria.security.LoginUser;
import com.garmeria.utils.McpErrorUtils;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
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
 * MCP 机器人认证：/mcp 请求按 X-Bot-Id / X-Bot-Secret 机器人凭证登录，缺少或错误时答 401。
 */
public class McpBotAuthenticationFilter extends OncePerRequestFilter {

    private static final Logger log = LoggerFactory.getLogger(McpBotAuthenticationFilter.class);
    /**
     * A single shared mapper, used only to write the 401 error body.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final McpBotAuthService mcpBotAuthService;

    public McpBotAuthenticationFilter(McpBotAuthService mcpBotAuthService) {
        this.mcpBotAuthService = mcpBotAuthService;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        // Strips the context path so matching works under any deployment prefix: with the context
        // /app, the URI /app/mcp/tools gives /mcp/tools.
        String path = request.getRequestURI().substring(request.getContextPath().length());
        String botId = request.getHeader("X-Bot-Id");
        // Matches /mcp exactly or anything below /mcp/. A path such as /mcpx does not match and
        // passes through.
        if (!(path.equals("/mcp") || path.startsWith("/mcp/"))) {
            chain.doFilter(request, response);
            return;
        }
        LoginUser loginUser;
        try {
            // The X-Tenant-Id header is passed as its raw string, without being parsed here.
            loginUser = mcpBotAuthService.authenticate(botId, request.getHeader("X-Bot-Secret"),
                    request.getHeader("X-Tenant-Id"), request.getRemoteAddr());
        } catch (McpAuthenticationException ex) {
            log.warn("MCP 机器人认证失败: botId={}, ip={}, {}", botId, request.getRemoteAddr(), ex.getMessage());
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("jsonrpc", "2.0");
            // A JSON-RPC response needs an id member. Null is used because this filter has not
            // read the request body at this point.
            body.put("id", null);
            body.put("error", McpErrorUtils.buildError(-32001, ex.getMessage(), "unauthorized"));
            // The status and content type are set before the body is written, since writing the
            // body can commit the response.
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            response.setContentType("application/json;charset=UTF-8");
            OBJECT_MAPPER.writeValue(response.getOutputStream(), body);
            return;
        }
        // A null permission set yields no authorities instead of a NullPointerException.
        Set<String> permissions = loginUser.getPermissions() != null ? loginUser.getPermissions() : Collections.emptySet();
        UsernamePasswordAuthenticationToken authentication = new UsernamePasswordAuthenticationToken(
                loginUser, null, permissions.stream().map(SimpleGrantedAuthority::new).toList());
        // A fresh context is installed rather than the current one being changed, the same way
        // JwtAuthenticationFilter does it.
        SecurityContext context = SecurityContextHolder.createEmptyContext();
        context.setAuthentication(authentication);
        SecurityContextHolder.setContext(context);
        chain.doFilter(request, response);
    }
}
