/*
 * Exposes the opportunity REST endpoints under /api/opportunities. Each endpoint hands its work to
 * OpportunityService and wraps the result in ApiResponse.success. Every endpoint except the
 * metadata lookup reads the caller from the X-User-Id header, routes it through
 * CurrentUserUtils.requireCurrentUserId, and passes it to the service as the first argument. The
 * create, update, push-to-OMS and follow-up writes carry the @Log annotation, and the read
 * endpoints do not.
 */
package com.raldavel.crm.controller;

import com.raldavel.crm.common.ApiResponse;
import com.raldavel.crm.common.CurrentUserUtils;
import com.raldavel.crm.dto.opportunity.CreateOpportunityFollowUpRequest;
import com.raldavel.crm.dto.opportunity.CreateOpportunityRequest;
import com.raldavel.crm.dto.opportunity.OmsPreSalesOptionDTO;
import com.raldavel.crm.dto.opportunity.OpportunityItemDTO;
import com.raldavel.crm.dto.opportunity.OpportunityMetaDTO;
import com.raldavel.crm.dto.opportunity.OpportunityOverviewDTO;
import com.raldavel.crm.dto.opportunity.PushOpportunityToOmsRequest;
import com.raldavel.crm.service.OpportunityService;
import com.garmeria.common.annotation.Log;

import jakarta.validation.Valid;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/opportunities")
public class OpportunityController {

    /**
     * This service is the controller's only collaborator and is injected through the constructor,
     * so the class keeps no other state.
     */
    private final OpportunityService opportunityService;

    public OpportunityController(OpportunityService opportunityService) {
        this.opportunityService = opportunityService;
    }

    /**
     * No user header is read here, so the same metadata call is made whoever asks.
     */
    @GetMapping("/meta")
    public ApiResponse<OpportunityMetaDTO> getMeta() {
        return ApiResponse.success(opportunityService.getMeta());
    }

    @GetMapping("/overview")
    public ApiResponse<OpportunityOverviewDTO> getOverview(@RequestHeader("X-User-Id") Long userId,
                                                           @RequestParam(value = "keyword", required = false) String keyword,
                                                           @RequestParam(value = "stage", required = false) String stage,
                                                           @RequestParam(value = "includeDetails", defaultValue = "true") boolean includeDetails,
                                                           @RequestParam(value = "limit", required = false) Integer limit,
                                                           @RequestParam(value = "archived", required = false) Boolean archived) {
        // archived and limit are boxed types, so the service can tell a value that was not given
        // (null) from an explicit false or 0.
        return ApiResponse.success(opportunityService.getOverview(CurrentUserUtils.requireCurrentUserId(userId),
                keyword, stage, includeDetails, limit, archived));
    }

    /**
     * Spring prefers literal paths over this variable pattern, so /meta and /overview never land
     * here. A non-numeric id such as /abc fails Long conversion with a 400.
     */
    @GetMapping("/{opportunityId}")
    public ApiResponse<OpportunityItemDTO> getDetail(@RequestHeader("X-User-Id") Long userId,
                                                     @PathVariable("opportunityId") Long opportunityId) {
        return ApiResponse.success(opportunityService.getDetail(CurrentUserUtils.requireCurrentUserId(userId), opportunityId));
    }

    @GetMapping("/oms/pre-sales")
    public ApiResponse<List<OmsPreSalesOptionDTO>> getOmsPreSalesOptions(@RequestHeader("X-User-Id") Long userId) {
        return ApiResponse.success(opportunityService.getOmsPreSalesOptions(CurrentUserUtils.requireCurrentUserId(userId)));
    }

    @PostMapping
    @Log(type = "商机管理", value = "新增商机")
    public ApiResponse<Long> createOpportunity(@RequestHeader("X-User-Id") Long userId,
                                               @Valid @RequestBody CreateOpportunityRequest request) {
        return ApiResponse.success(opportunityService.createOpportunity(CurrentUserUtils.requireCurrentUserId(userId), request));
    }

    /**
     * Update reuses CreateOpportunityRequest, so create and update share one set of validation
     * rules. The path id is passed alongside the body.
     */
    @PutMapping("/{opportunityId}")
    @Log(type = "商机管理", value = "编辑商机")
    public ApiResponse<Long> updateOpportunity(@RequestHeader("X-User-Id") Long userId,
                                               @PathVariable("opportunityId") Long opportunityId,
                                               @Valid @RequestBody CreateOpportunityRequest request) {
        return ApiResponse.success(opportunityService.updateOpportunity(CurrentUserUtils.requireCurrentUserId(userId), opportunityId, request));
    }

    @PostMapping("/{opportunityId}/push-oms")
    @Log(type = "商机管理", value = "推送商机到OMS")
    public ApiResponse<Long> pushToOms(@RequestHeader("X-User-Id") Long userId,
                                       @PathVariable("opportunityId") Long opportunityId,
                                       @RequestBody(required = false) PushOpportunityToOmsRequest request) {
        return ApiResponse.success(opportunityService.pushToOms(CurrentUserUtils.requireCurrentUserId(userId), opportunityId, request));
    }

    /**
     * The follow-up is posted under the opportunity id taken from the path, and its body is
     * validated before the service runs.
     */
    @PostMapping("/{opportunityId}/followups")
    @Log(type = "商机管理", value = "新增商机跟进")
    public ApiResponse<Long> createFollowUp(@RequestHeader("X-User-Id") Long userId,
                                            @PathVariable("opportunityId") Long opportunityId,
                                            @Valid @RequestBody CreateOpportunityFollowUpRequest request) {
        return ApiResponse.success(opportunityService.createFollowUp(CurrentUserUtils.requireCurrentUserId(userId), opportunityId, request));
    }
}
