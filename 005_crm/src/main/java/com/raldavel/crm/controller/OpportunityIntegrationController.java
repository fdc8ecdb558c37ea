/*
 * Accepts opportunity updates from another system at PUT /api/opportunities/integration/update. It
 * is guarded by a shared-secret header rather than the X-User-Id header the other controllers use.
 * The handler checks the secret first and only then calls updateOpportunityByIntegration, so a
 * rejected request never reaches the service.
 */
package com.raldavel.crm.controller;

import com.raldavel.crm.common.ApiResponse;
import com.raldavel.crm.common.UnauthorizedException;
import com.raldavel.crm.config.InternalAuthProperties;
import com.raldavel.crm.dto.opportunity.UpdateOpportunityIntegrationRequest;
import com.raldavel.crm.service.OpportunityService;
import com.garmeria.common.annotation.Log;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import java.util.Objects;

import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/opportunities/integration")
public class OpportunityIntegrationController {

    /**
     * This message goes into the UnauthorizedException thrown whenever the secret check fails.
     */
    private static final String UNAUTHORIZED_MESSAGE = "内部接口鉴权失败";

    private final OpportunityService opportunityService;
    private final InternalAuthProperties internalAuthProperties;

    public OpportunityIntegrationController(OpportunityService opportunityService,
                                            InternalAuthProperties internalAuthProperties) {
        this.opportunityService = opportunityService;
        this.internalAuthProperties = internalAuthProperties;
    }

    @PutMapping("/update")
    @Log(type = "商机集成", value = "同步更新商机")
    public ApiResponse<Long> updateOpportunity(HttpServletRequest httpServletRequest,
                                               @Valid @RequestBody UpdateOpportunityIntegrationRequest request) {
        validateInternalSecret(httpServletRequest);
        return ApiResponse.success(opportunityService.updateOpportunityByIntegration(request));
    }

    /**
     * When checking is disabled, every request passes. Otherwise the configured secret and the
     * header value are both trimmed; the header's name comes from resolveHeaderName. So a
     * configured " abc " matches a header of "abc". A blank or unset configured secret becomes
     * null and rejects every request. A missing header becomes null and fails Objects.equals.
     */
    private void validateInternalSecret(HttpServletRequest httpServletRequest) {
        if (!internalAuthProperties.isEnabled()) {
            return;
        }
        String expectedSecret = trimToNull(internalAuthProperties.getSecret());
        String actualSecret = trimToNull(httpServletRequest.getHeader(internalAuthProperties.resolveHeaderName()));
        if (expectedSecret == null || !Objects.equals(expectedSecret, actualSecret)) {
            throw new UnauthorizedException(UNAUTHORIZED_MESSAGE);
        }
    }

    /**
     * Maps null, empty and whitespace-only strings to null, so one null check covers all three
     * cases.
     */
    private String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
