/*
 * Exposes two endpoints under /sys/api/users/bot-credential that read or generate a bot
 * credential, both returning a BotCredentialDTO. Neither endpoint accepts a user id or a body, so
 * which user is affected is decided by the service's notion of the current user.
 */
package com.garmeria.controller;

import com.garmeria.common.ApiResponse;
import com.garmeria.common.annotation.Log;
import com.garmeria.dto.BotCredentialDTO;
import com.garmeria.service.UserBotCredentialService;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@ConditionalOnProperty(prefix = "garmeria.web", name = "management-endpoints-enabled", havingValue = "true", matchIfMissing = true)
@RequestMapping("/sys/api/users/bot-credential")
public class UserBotCredentialController {

    private final UserBotCredentialService userBotCredentialService;

    public UserBotCredentialController(UserBotCredentialService userBotCredentialService) {
        this.userBotCredentialService = userBotCredentialService;
    }

    @GetMapping
    public ApiResponse<BotCredentialDTO> getCurrentCredential() {
        // The read goes through getCurrentUserCredential and carries no @Log annotation, unlike
        // generation below.
        return ApiResponse.ok(userBotCredentialService.getCurrentUserCredential());
    }

    @PostMapping("/generate")
    @Log(value = "生成Bot凭证", type = "用户管理")
    public ApiResponse<BotCredentialDTO> generateCredential() {
        // Generation is mapped to POST and annotated with @Log, and the DTO produced by
        // generateCurrentUserCredential is returned in the same response.
        return ApiResponse.ok(userBotCredentialService.generateCurrentUserCredential());
    }
}
