/*
 * Serves /api/expansion for sales and channel expansion records. It covers metadata and city
 * options, an overview list, options for the opportunity form, duplicate checks, create and
 * update, and follow-up creation. Each handler requires the X-User-Id header and passes it through
 * CurrentUserUtils.requireCurrentUserId. Where the service needs the caller, that result is what
 * gets passed on. Write handlers carry @Log. Ids from creating sales or channel records pass
 * through CrmIdJacksonConfig.toJsonCompatibleValue, while the follow-up id is returned as a plain
 * Long.
 */
package com.raldavel.crm.controller;

import com.raldavel.crm.common.ApiResponse;
import com.raldavel.crm.common.CrmIdJacksonConfig;
import com.raldavel.crm.common.CurrentUserUtils;
import com.raldavel.crm.dto.expansion.CreateChannelExpansionRequest;
import com.raldavel.crm.dto.expansion.CreateExpansionFollowUpRequest;
import com.raldavel.crm.dto.expansion.CreateSalesExpansionRequest;
import com.raldavel.crm.dto.expansion.DictOptionDTO;
import com.raldavel.crm.dto.expansion.ExpansionDuplicateCheckDTO;
import com.raldavel.crm.dto.expansion.ExpansionMetaDTO;
import com.raldavel.crm.dto.expansion.ExpansionOverviewDTO;
import com.raldavel.crm.dto.expansion.UpdateChannelExpansionRequest;
import com.raldavel.crm.dto.expansion.UpdateSalesExpansionRequest;
import com.raldavel.crm.service.ExpansionService;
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
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/expansion")
/**
 * 拓展管理接口。
 */
public class ExpansionController {

    /**
     * This service is the only collaborator, and each endpoint maps to one of its methods.
     */
    private final ExpansionService expansionService;

    public ExpansionController(ExpansionService expansionService) {
        this.expansionService = expansionService;
    }

    @GetMapping("/meta")
    public ApiResponse<ExpansionMetaDTO> getMeta(@RequestHeader("X-User-Id") Long userId) {
        // The result is discarded, so the call acts purely as a gate. getMeta itself does not
        // depend on the caller. Because the header is declared required, Spring rejects a request
        // without it before this line.
        CurrentUserUtils.requireCurrentUserId(userId);
        return ApiResponse.success(expansionService.getMeta());
    }

    @GetMapping("/areas/cities")
    public ApiResponse<List<DictOptionDTO>> getCityOptions(
            @RequestHeader("X-User-Id") Long userId,
            @RequestParam("provinceName") String provinceName) {
        CurrentUserUtils.requireCurrentUserId(userId);
        // provinceName is required and is passed as sent, so the city options depend only on that
        // name.
        return ApiResponse.success(expansionService.getCityOptions(provinceName));
    }

    @GetMapping("/overview")
    public ApiResponse<ExpansionOverviewDTO> getOverview(@RequestHeader("X-User-Id") Long userId,
                                                         @RequestParam(value = "keyword", required = false) String keyword,
                                                         @RequestParam(value = "includeDetails", defaultValue = "true") boolean includeDetails,
                                                         @RequestParam(value = "limit", required = false) Integer limit) {
        return ApiResponse.success(expansionService.getOverview(CurrentUserUtils.requireCurrentUserId(userId), keyword, includeDetails, limit));
    }

    @GetMapping("/opportunity-form-options")
    public ApiResponse<ExpansionOverviewDTO> getOpportunityFormOptions(
            @RequestHeader("X-User-Id") Long userId,
            @RequestParam(value = "keyword", required = false) String keyword,
            @RequestParam(value = "limit", required = false) Integer limit) {
        // This shares the overview DTO type but calls a separate service method that takes no
        // includeDetails flag.
        return ApiResponse.success(expansionService.getOpportunityFormOptions(CurrentUserUtils.requireCurrentUserId(userId), keyword, limit));
    }

    /**
     * The mapping accepts both GET and POST, but employeeNo is still read as a request parameter
     * (query or form), not from a JSON body. excludeId is optional and reaches the service as null
     * when omitted.
     */
    @RequestMapping(value = "/sales/duplicate-check", method = {RequestMethod.GET, RequestMethod.POST})
    public ApiResponse<ExpansionDuplicateCheckDTO> checkSalesDuplicate(
            @RequestHeader("X-User-Id") Long userId,
            @RequestParam("employeeNo") String employeeNo,
            @RequestParam(value = "excludeId", required = false) Long excludeId) {
        return ApiResponse.success(expansionService.checkSalesEmployeeNoDuplicate(CurrentUserUtils.requireCurrentUserId(userId), employeeNo, excludeId));
    }

    @RequestMapping(value = "/channel/duplicate-check", method = {RequestMethod.GET, RequestMethod.POST})
    public ApiResponse<ExpansionDuplicateCheckDTO> checkChannelDuplicate(
            @RequestHeader("X-User-Id") Long userId,
            @RequestParam("channelName") String channelName,
            @RequestParam(value = "excludeId", required = false) Long excludeId) {
        // Same shape as the sales check, keyed on channelName instead of employeeNo.
        return ApiResponse.success(expansionService.checkChannelNameDuplicate(CurrentUserUtils.requireCurrentUserId(userId), channelName, excludeId));
    }

    @PostMapping("/sales")
    @Log(type = "拓展管理", value = "新增售前拓展")
    public ApiResponse<Object> createSales(@RequestHeader("X-User-Id") Long userId,
                                           @Valid @RequestBody CreateSalesExpansionRequest request) {
        // The service returns the new record's id, and the caller id is resolved first so that it
        // is passed as the operator.
        Long id = expansionService.createSalesExpansion(CurrentUserUtils.requireCurrentUserId(userId), request);
        // The declared payload type is Object because toJsonCompatibleValue's result, not the raw
        // Long, is what gets returned to the client.
        return ApiResponse.success(CrmIdJacksonConfig.toJsonCompatibleValue(id));
    }

    @PostMapping("/channel")
    @Log(type = "拓展管理", value = "新增渠道拓展")
    public ApiResponse<Object> createChannel(@RequestHeader("X-User-Id") Long userId,
                                             @Valid @RequestBody CreateChannelExpansionRequest request) {
        Long id = expansionService.createChannelExpansion(CurrentUserUtils.requireCurrentUserId(userId), request);
        // Created channel ids go through the same conversion as sales ids, so both create
        // endpoints return ids in one form.
        return ApiResponse.success(CrmIdJacksonConfig.toJsonCompatibleValue(id));
    }

    @PutMapping("/sales/{id}")
    @Log(type = "拓展管理", value = "编辑售前拓展")
    public ApiResponse<Void> updateSales(@RequestHeader("X-User-Id") Long userId,
                                         @PathVariable("id") Long id,
                                         @Valid @RequestBody UpdateSalesExpansionRequest request) {
        // The path id selects the record, and the body is validated before the service runs. A
        // successful update returns a null payload.
        expansionService.updateSalesExpansion(CurrentUserUtils.requireCurrentUserId(userId), id, request);
        return ApiResponse.success(null);
    }

    @PutMapping("/channel/{id}")
    @Log(type = "拓展管理", value = "编辑渠道拓展")
    public ApiResponse<Void> updateChannel(@RequestHeader("X-User-Id") Long userId,
                                           @PathVariable("id") Long id,
                                           @Valid @RequestBody UpdateChannelExpansionRequest request) {
        // Mirrors updateSales for channel records, with the same null payload on success.
        expansionService.updateChannelExpansion(CurrentUserUtils.requireCurrentUserId(userId), id, request);
        return ApiResponse.success(null);
    }

    @PostMapping("/{bizType}/{bizId}/followups")
    @Log(type = "拓展管理", value = "新增拓展跟进")
    public ApiResponse<Long> createFollowUp(@RequestHeader("X-User-Id") Long userId,
                                            @PathVariable("bizType") String bizType,
                                            @PathVariable("bizId") Long bizId,
                                            @Valid @RequestBody CreateExpansionFollowUpRequest request) {
        return ApiResponse.success(expansionService.createFollowUp(CurrentUserUtils.requireCurrentUserId(userId), bizType, bizId, request));
    }
}
