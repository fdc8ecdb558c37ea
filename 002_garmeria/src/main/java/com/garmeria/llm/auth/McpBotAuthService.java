/*
 * Contract that turns a bot id and secret, a requested tenant header and a client IP into a
 * LoginUser.
 */
package com.garmeria.llm.auth;

import com.garmeria.security.LoginUser;

public interface McpBotAuthService {

    LoginUser authenticate(String botId, String botSecret, String requestedTenantHeader, String clientIp);
}
