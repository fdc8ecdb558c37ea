/*
 * Serves the HTTP endpoints of a sign-on flow under /api/wecom/sso, and each one hands its work to
 * WecomSsoService. The entry and callback endpoints answer with 302 redirects to URLs the service
 * builds. The exchange endpoint trades a ticket for a token. The js-sdk-config endpoint returns a
 * config for a page URL.
 */
package com.raldavel.crm.controller;

import com.raldavel.crm.common.ApiResponse;
import com.raldavel.crm.dto.wecom.WecomJsSdkConfigDTO;
import com.raldavel.crm.dto.wecom.WecomSsoExchangeRequest;
import com.raldavel.crm.service.WecomSsoService;
import com.garmeria.dto.TokenResponse;

import jakarta.validation.Valid;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 企业微信免登录接口。
 */
@RestController
@RequestMapping("/api/wecom/sso")
public class WecomSsoController {

    private final WecomSsoService wecomSsoService;

    public WecomSsoController(WecomSsoService wecomSsoService) {
        this.wecomSsoService = wecomSsoService;
    }

    /**
     * The redirect parameter is optional, so the service receives null when it is absent.
     */
    @GetMapping("/entry")
    public ResponseEntity<Void> entry(@RequestParam(value = "redirect", required = false) String redirectPath) {
        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.LOCATION, wecomSsoService.buildAuthorizeRedirect(redirectPath));
        // A 302 Found with a Location header makes the browser follow the service-built URL
        // without any body.
        return new ResponseEntity<>(headers, HttpStatus.FOUND);
    }

    @GetMapping("/callback")
    public ResponseEntity<Void> callback(@RequestParam("code") String code, @RequestParam("state") String state) {
        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.LOCATION, wecomSsoService.handleCallback(code, state));
        return new ResponseEntity<>(headers, HttpStatus.FOUND);
    }

    @PostMapping("/exchange")
    public ApiResponse<TokenResponse> exchange(@Valid @RequestBody WecomSsoExchangeRequest request) {
        return ApiResponse.success(wecomSsoService.exchangeTicket(request.getTicket()));
    }

    /**
     * The url parameter is required, so Spring rejects requests without it before this method
     * runs.
     */
    @GetMapping("/js-sdk-config")
    public ApiResponse<WecomJsSdkConfigDTO> getJsSdkConfig(@RequestParam("url") String url) {
        return ApiResponse.success(wecomSsoService.buildJsSdkConfig(url));
    }
}
