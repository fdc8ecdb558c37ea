/*
 * Serves the opportunity screens: dictionary option lists, visibility-filtered lists and details,
 * create and edit, follow-ups, a push to the external OMS over HTTP, and updates keyed by
 * opportunity code from an integration. Read paths first build a Visibility from the
 * data-visibility service plus the caller's own names, and pass that same scope to both the
 * opportunity query and the follow-up query. Write paths rewrite the request in place before the
 * mapper stores it: trimming, dictionary labels to values, province names to area codes, and
 * confidence to A/B/C. Both OMS calls go through callOms on one shared HttpClient, and callOms
 * turns every failure into a BusinessException.
 */
package com.raldavel.crm.service;

import com.baomidou.mybatisplus.core.toolkit.IdWorker;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garmeria.security.SpringSecurityTenantProvider;
import com.raldavel.crm.common.BusinessException;
import com.raldavel.crm.config.OmsProperties;
import com.raldavel.crm.dto.opportunity.CreateOpportunityFollowUpRequest;
import com.raldavel.crm.dto.opportunity.CreateOpportunityRequest;
import com.raldavel.crm.dto.opportunity.CurrentUserAccountDTO;
import com.raldavel.crm.dto.opportunity.OmsPreSalesOptionDTO;
import com.raldavel.crm.dto.opportunity.OpportunityCustomerSnapshotDTO;
import com.raldavel.crm.dto.opportunity.OpportunityFollowUpDTO;
import com.raldavel.crm.dto.opportunity.OpportunityIntegrationTargetDTO;
import com.raldavel.crm.dto.opportunity.OpportunityItemDTO;
import com.raldavel.crm.dto.opportunity.OpportunityMetaDTO;
import com.raldavel.crm.dto.opportunity.OpportunityOmsPushDataDTO;
import com.raldavel.crm.dto.opportunity.OpportunityOverviewDTO;
import com.raldavel.crm.dto.opportunity.PushOpportunityToOmsRequest;
import com.raldavel.crm.dto.opportunity.UpdateOpportunityIntegrationRequest;
import com.raldavel.crm.mapper.OpportunityMapper;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OpportunityService {

    private static final Logger log = LoggerFactory.getLogger(OpportunityService.class);

    /**
     * Resource type under which the data-visibility service looks up this user's scope.
     */
    private static final String RESOURCE_TYPE = "OPPORTUNITY";
    private static final String STAGE_DICT = "opportunity_stage";
    private static final String OPERATOR_DICT = "opportunity_operator";
    private static final String OPPORTUNITY_TYPE_DICT = "opportunity_type";
    private static final String CONFIDENCE_DICT = "opportunity_confidence";
    private static final String SYS_IS_DICT = "sys_is";
    /**
     * Grades normalizeConfidence stores as they are; any other input must be a plain number so it
     * can be banded.
     */
    private static final Set<String> CONFIDENCE_GRADES = Set.of("A", "B", "C");

    private final OpportunityMapper opportunityMapper;
    private final CrmDataVisibilityService dataVisibilityService;
    private final SpringSecurityTenantProvider tenantProvider;
    private final OmsProperties omsProperties;
    private final ObjectMapper objectMapper;
    /**
     * Built once in the constructor, so the connect timeout is read from configuration only at
     * startup.
     */
    private final HttpClient httpClient;

    public OpportunityService(OpportunityMapper opportunityMapper,
                              CrmDataVisibilityService dataVisibilityService,
                              SpringSecurityTenantProvider tenantProvider,
                              OmsProperties omsProperties,
                              ObjectMapper objectMapper) {
        this.opportunityMapper = opportunityMapper;
        this.dataVisibilityService = dataVisibilityService;
        this.tenantProvider = tenantProvider;
        this.omsProperties = omsProperties;
        this.objectMapper = objectMapper;
        // A zero or negative configured timeout is raised to 1 second; callOms applies the same
        // rule to the per-request timeout.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(Math.max(1, omsProperties.getTimeoutSeconds())))
                .build();
    }

    /**
     * The seven option lists are passed by position, so their order must match the
     * OpportunityMetaDTO constructor.
     */
    public OpportunityMetaDTO getMeta() {
        return new OpportunityMetaDTO(
                opportunityMapper.selectDictItems(STAGE_DICT),
                opportunityMapper.selectDictItems(OPERATOR_DICT),
                opportunityMapper.selectProvinceAreaOptions(),
                opportunityMapper.selectProjectOwnershipLocationOptions(),
                opportunityMapper.selectDictItems(OPPORTUNITY_TYPE_DICT),
                opportunityMapper.selectDictItems(CONFIDENCE_DICT),
                opportunityMapper.selectDictItems(SYS_IS_DICT));
    }

    /**
     * Blank keyword and stage become null, and a limit that is null or not positive is passed as
     * null. userId is passed twice because the mapper takes it both as the querying user and as a
     * separate argument after the area rules.
     */
    public OpportunityOverviewDTO getOverview(Long userId, String keyword, String stage, boolean includeDetails,
                                              Integer limit, Boolean archived) {
        Visibility visibility = resolveVisibility(userId);
        List<OpportunityItemDTO> items = opportunityMapper.selectOpportunities(userId, trimToNull(keyword),
                trimToNull(stage), visibility.allDataAccess(), visibility.ownerUserIds(), visibility.ownerAreaRules(),
                userId, visibility.preSalesUserNames(), limit == null || limit <= 0 ? null : limit, archived);
        if (includeDetails) {
            // Follow-ups are loaded only on request, in one extra query for the whole page.
            attachFollowUps(userId, items, visibility);
        }
        return new OpportunityOverviewDTO(items);
    }

    /**
     * A null result covers both a missing record and one outside the caller's scope, so both give
     * the same message.
     */
    public OpportunityItemDTO getDetail(Long userId, Long opportunityId) {
        Visibility visibility = resolveVisibility(userId);
        OpportunityItemDTO item = opportunityMapper.selectOpportunityDetail(userId, opportunityId,
                visibility.allDataAccess(), visibility.ownerUserIds(), visibility.ownerAreaRules(),
                userId, visibility.preSalesUserNames());
        if (item == null) {
            throw new BusinessException("商机不存在或无权查看");
        }
        attachFollowUps(userId, List.of(item), visibility);
        return item;
    }

    /**
     * If OMS returns no "data" field, path() yields a missing node that iterates as empty, so the
     * result is an empty list. An absent or JSON-null id becomes null, and a blank name becomes
     * null.
     */
    public List<OmsPreSalesOptionDTO> getOmsPreSalesOptions(Long userId) {
        JsonNode data = callOms("GET", omsProperties.getPreSalesPath(), null);
        List<OmsPreSalesOptionDTO> options = new ArrayList<>();
        for (JsonNode node : data) {
            OmsPreSalesOptionDTO option = new OmsPreSalesOptionDTO();
            option.setId(node.hasNonNull("id") ? node.path("id").asLong() : null);
            option.setName(trimToNull(node.path("name").asText(null)));
            options.add(option);
        }
        return options;
    }

    /**
     * The id is read back from the request after the insert, so the mapper's insert must fill it
     * in.
     */
    @Transactional
    public Long createOpportunity(Long userId, CreateOpportunityRequest request) {
        normalizeRequest(request);
        Long customerId = resolveCustomerId(userId, request.getCustomerName(), request.getSource());
        opportunityMapper.insertOpportunity(userId, customerId, request);
        return request.getId();
    }

    /**
     * Ownership is checked before the archived flag, so a caller cannot learn the archive state of
     * someone else's record.
     */
    @Transactional
    public Long updateOpportunity(Long userId, Long opportunityId, CreateOpportunityRequest request) {
        requireOwnedOpportunity(userId, opportunityId);
        if (Boolean.TRUE.equals(opportunityMapper.selectArchived(userId, opportunityId))) {
            throw new BusinessException("商机已归档，不能编辑");
        }
        // Normalizing first also trims customerName, which the comparison below relies on.
        normalizeRequest(request);
        OpportunityCustomerSnapshotDTO snapshot = opportunityMapper.selectOpportunityCustomerSnapshot(userId, opportunityId);
        // The linked customer is kept when the trimmed stored name equals the new name; for
        // example, stored " ABC " and requested "ABC" keep the old id. Any other name is looked up
        // or created through resolveCustomerId.
        Long customerId = snapshot != null && snapshot.getCustomerId() != null
                && Objects.equals(trimToNull(snapshot.getCustomerName()), request.getCustomerName())
                ? snapshot.getCustomerId()
                : resolveCustomerId(userId, request.getCustomerName(), request.getSource());
        opportunityMapper.updateOpportunity(userId, opportunityId, customerId, request);
        return opportunityId;
    }

    /**
     * The order is: ownership, the already-pushed guard, the optional pre-sales change, reading
     * the push data, adding labels, the OMS call, and recording the returned project code.
     */
    @Transactional
    public Long pushToOms(Long userId, Long opportunityId, PushOpportunityToOmsRequest request) {
        requireOwnedOpportunity(userId, opportunityId);
        if (Boolean.TRUE.equals(opportunityMapper.selectPushedToOms(userId, opportunityId))) {
            throw new BusinessException("商机已推送到OMS，不能重复推送");
        }
        // The request may be null. The pre-sales fields are written only when an id or a non-blank
        // name is given, and before the push data is read so the payload includes them.
        if (request != null && (request.getPreSalesId() != null || trimToNull(request.getPreSalesName()) != null)) {
            opportunityMapper.updateOpportunityPreSales(userId, opportunityId, request.getPreSalesId(),
                    trimToNull(request.getPreSalesName()));
        }
        OpportunityOmsPushDataDTO data = opportunityMapper.selectOpportunityOmsPushData(userId, opportunityId);
        if (data == null) {
            throw new BusinessException("商机不存在或无权推送");
        }
        // OMS receives display labels; dictLabel falls back to the stored value when no label
        // matches.
        data.setStageLabel(dictLabel(STAGE_DICT, data.getStage()));
        data.setOperatorLabel(dictLabel(OPERATOR_DICT, data.getOperatorName()));
        data.setOpportunityTypeLabel(dictLabel(OPPORTUNITY_TYPE_DICT, data.getOpportunityType()));
        data.setConfidenceLabel(dictLabel(CONFIDENCE_DICT, data.getConfidencePct()));
        // When no account row is found, the push-user fields stay unset in the payload.
        CurrentUserAccountDTO account = opportunityMapper.selectCurrentUserAccount(userId);
        if (account != null) {
            data.setPushUsername(account.getUsername());
            data.setPushUserDisplayName(account.getDisplayName());
        }
        JsonNode result = callOms("POST", omsProperties.getPushOpportunityPath(), data);
        // A success response without a non-blank projectCode is treated as a failure, and the
        // opportunity is not marked as pushed.
        String projectCode = trimToNull(result.path("projectCode").asText(null));
        if (projectCode == null) {
            throw new BusinessException("OMS 未返回项目编号");
        }
        opportunityMapper.markOpportunityOmsPushed(userId, opportunityId, projectCode);
        log.info("Pushed opportunity {} to OMS as project {}", opportunityId, projectCode);
        return opportunityId;
    }

    /**
     * Only ownership is checked here. The opportunity id is returned, not the id of the new
     * follow-up.
     */
    public Long createFollowUp(Long userId, Long opportunityId, CreateOpportunityFollowUpRequest request) {
        requireOwnedOpportunity(userId, opportunityId);
        opportunityMapper.insertOpportunityFollowUp(userId, opportunityId, request);
        return opportunityId;
    }

    /**
     * No user or tenant check applies: the target is found only by its trimmed code, and a blank
     * code is passed to the mapper as null. The field normalization matches normalizeRequest,
     * except that names are not trimmed and no customer is resolved.
     */
    @Transactional
    public Long updateOpportunityByIntegration(UpdateOpportunityIntegrationRequest request) {
        String opportunityCode = trimToNull(request.getOpportunityCode());
        OpportunityIntegrationTargetDTO target = opportunityMapper.selectOpportunityIntegrationTarget(opportunityCode);
        if (target == null) {
            throw new BusinessException("商机不存在：" + opportunityCode);
        }
        requireExpansions(request.getSalesExpansionId(), request.getChannelExpansionId());
        request.setProjectOwnershipLocation(normalizeOwnershipLocation(request.getProjectOwnershipLocation()));
        request.setStage(dictValue(STAGE_DICT, request.getStage()));
        request.setOperatorName(dictValue(OPERATOR_DICT, request.getOperatorName()));
        request.setOpportunityType(dictValue(OPPORTUNITY_TYPE_DICT, request.getOpportunityType()));
        request.setConfidencePct(normalizeConfidence(request.getConfidencePct()));
        opportunityMapper.updateOpportunityByIntegration(target.getId(), request);
        return target.getId();
    }

    /**
     * Mutates the request in place. The expansion links are checked first, so a bad link fails
     * before any dictionary lookups.
     */
    private void normalizeRequest(CreateOpportunityRequest request) {
        requireExpansions(request.getSalesExpansionId(), request.getChannelExpansionId());
        request.setOpportunityName(trimToNull(request.getOpportunityName()));
        request.setCustomerName(trimToNull(request.getCustomerName()));
        request.setProjectOwnershipLocation(normalizeOwnershipLocation(request.getProjectOwnershipLocation()));
        request.setStage(dictValue(STAGE_DICT, request.getStage()));
        request.setOperatorName(dictValue(OPERATOR_DICT, request.getOperatorName()));
        request.setOpportunityType(dictValue(OPPORTUNITY_TYPE_DICT, request.getOpportunityType()));
        request.setConfidencePct(normalizeConfidence(request.getConfidencePct()));
        request.setPreSalesName(trimToNull(request.getPreSalesName()));
    }

    /**
     * A null id means no link. A non-null id must match at least one row.
     */
    private void requireExpansions(Long salesExpansionId, Long channelExpansionId) {
        if (salesExpansionId != null && opportunityMapper.countSalesExpansionById(salesExpansionId) <= 0) {
            throw new BusinessException("关联的销售拓展不存在");
        }
        if (channelExpansionId != null && opportunityMapper.countChannelExpansionById(channelExpansionId) <= 0) {
            throw new BusinessException("关联的渠道拓展不存在");
        }
    }

    /**
     * The check is scoped to both the user and the current tenant. A null id is rejected without a
     * query.
     */
    private void requireOwnedOpportunity(Long userId, Long opportunityId) {
        if (opportunityId == null || opportunityMapper.countOwnedOpportunity(userId, tenantProvider.getCurrentTenantId(), opportunityId) <= 0) {
            throw new BusinessException("商机不存在或无权操作");
        }
    }

    /**
     * The lookup is by exact name within this user and tenant. When nothing matches, a new
     * customer is inserted with an IdWorker id, so a repeated name under another user gets its own
     * customer.
     */
    private Long resolveCustomerId(Long userId, String customerName, String source) {
        Long customerId = opportunityMapper.selectOwnedCustomerIdByName(userId, tenantProvider.getCurrentTenantId(), customerName);
        if (customerId != null) {
            return customerId;
        }
        customerId = IdWorker.getId();
        opportunityMapper.insertCustomer(customerId, userId, customerName, trimToNull(source));
        return customerId;
    }

    // 业绩归属地存 cnarea.area_code：传入省份名称或简称时换成编码，找不到时保留原值。
    private String normalizeOwnershipLocation(String value) {
        // Blank input is stored as null rather than looked up.
        String trimmed = trimToNull(value);
        if (trimmed == null) {
            return null;
        }
        String areaCode = opportunityMapper.selectProvinceAreaCodeByAnyName(trimmed);
        return areaCode == null ? trimmed : areaCode;
    }

    // 传入字典标签时换成字典值。
    private String dictValue(String typeCode, String value) {
        // When no label matches, the trimmed input is kept, so input already in value form passes
        // through unchanged.
        String trimmed = trimToNull(value);
        if (trimmed == null) {
            return null;
        }
        String dictValue = opportunityMapper.selectDictValueByLabel(typeCode, trimmed);
        return dictValue == null ? trimmed : dictValue;
    }

    /**
     * The reverse of dictValue, without trimming. A null value returns null without a lookup.
     */
    private String dictLabel(String typeCode, String value) {
        if (value == null) {
            return null;
        }
        String label = opportunityMapper.selectDictLabel(typeCode, value);
        return label == null ? value : label;
    }

    // 把握度只存 A/B/C；百分数按 80/60 分档（同 OpportunitySchemaInitializer 的换算）。
    private String normalizeConfidence(String value) {
        String grade = dictValue(CONFIDENCE_DICT, value);
        if (grade == null) {
            return null;
        }
        grade = grade.toUpperCase(Locale.ROOT);
        if (CONFIDENCE_GRADES.contains(grade)) {
            return grade;
        }
        // Worked cases: "b" becomes "B"; "80" gives A; "75.5" gives B; "59" gives C. "-5" or
        // "high" throw, because the pattern accepts only unsigned decimals. A dictionary value is
        // also upper-cased before these checks.
        if (grade.matches("[0-9]+(\\.[0-9]+)?")) {
            BigDecimal pct = new BigDecimal(grade);
            return pct.compareTo(BigDecimal.valueOf(80)) >= 0 ? "A"
                    : pct.compareTo(BigDecimal.valueOf(60)) >= 0 ? "B" : "C";
        }
        throw new BusinessException("把握度只能为 A、B、C");
    }

    /**
     * All follow-ups come from one query over every item id, filtered by the same visibility
     * scope, then grouped by opportunity id. An item with no follow-ups gets a fresh empty list
     * rather than null.
     */
    private void attachFollowUps(Long userId, List<OpportunityItemDTO> items, Visibility visibility) {
        if (items.isEmpty()) {
            return;
        }
        List<Long> ids = items.stream().map(OpportunityItemDTO::getId).toList();
        Map<Long, List<OpportunityFollowUpDTO>> byOpportunity = opportunityMapper.selectOpportunityFollowUps(userId,
                        ids, visibility.allDataAccess(), visibility.ownerUserIds(), visibility.ownerAreaRules(),
                        userId, visibility.preSalesUserNames())
                .stream()
                .collect(Collectors.groupingBy(OpportunityFollowUpDTO::getOpportunityId));
        items.forEach(item -> item.setFollowUps(byOpportunity.getOrDefault(item.getId(), new ArrayList<>())));
    }

    /**
     * The display name and username are trimmed, blanks are dropped, and duplicates are removed;
     * for example, " ops01 " and "ops01" collapse to one entry. The comparison is case-sensitive,
     * and a missing account gives an empty list. These names are passed as the pre-sales user
     * names.
     */
    private Visibility resolveVisibility(Long userId) {
        CrmDataVisibilityService.DataVisibility visibility = dataVisibilityService.resolveVisibility(
                userId, tenantProvider.getCurrentTenantId(), RESOURCE_TYPE);
        CurrentUserAccountDTO account = opportunityMapper.selectCurrentUserAccount(userId);
        List<String> names = account == null ? List.of() : Stream.of(account.getDisplayName(), account.getUsername())
                .map(this::trimToNull)
                .filter(Objects::nonNull)
                .distinct()
                .toList();
        return new Visibility(visibility.allDataAccess(), visibility.visibleOwnerUserIds(),
                visibility.visibleOwnerAreaRules(), names);
    }

    /**
     * The URL is the base with trailing slashes removed, followed directly by path. The token
     * header is sent only when a token is configured. POST serializes the body with Jackson, and
     * every other method is sent as GET.
     */
    private JsonNode callOms(String method, String path, Object body) {
        String baseUrl = trimToNull(omsProperties.getBaseUrl());
        if (baseUrl == null) {
            throw new BusinessException("未配置OMS地址");
        }
        try {
            HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(baseUrl.replaceAll("/+$", "") + path))
                    .timeout(Duration.ofSeconds(Math.max(1, omsProperties.getTimeoutSeconds())))
                    .header("Content-Type", "application/json;charset=UTF-8");
            String token = trimToNull(omsProperties.getToken());
            if (token != null) {
                builder.header(omsProperties.getTokenHeader(), token);
            }
            if ("POST".equals(method)) {
                builder.POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(body), StandardCharsets.UTF_8));
            } else {
                builder.GET();
            }
            HttpResponse<String> response = httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // A blank body becomes an empty object, which has no success flag and so fails with
            // "HTTP <status>".
            JsonNode root = response.body() == null || response.body().isBlank()
                    ? objectMapper.createObjectNode() : objectMapper.readTree(response.body());
            // Both a 2xx status and "success": true are required. The error text prefers the
            // response's "message" field.
            if (response.statusCode() < 200 || response.statusCode() >= 300 || !root.path("success").asBoolean(false)) {
                throw new BusinessException("OMS接口调用失败：" + root.path("message").asText("HTTP " + response.statusCode()));
            }
            // The result may be a missing node when "data" is absent, so callers use path() and
            // tolerate missing fields.
            return root.path("data");
        } catch (IOException exception) {
            throw new BusinessException("OMS接口调用失败：" + exception.getMessage());
        } catch (InterruptedException exception) {
            // Restores the interrupt flag before converting the interruption into a business
            // error.
            Thread.currentThread().interrupt();
            throw new BusinessException("OMS接口调用被中断");
        }
    }

    /**
     * Whitespace-only input becomes null, so later null checks also cover blank strings.
     */
    private String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Groups the four scope arguments that every visibility-filtered mapper query takes together.
     */
    private record Visibility(boolean allDataAccess,
                              List<Long> ownerUserIds,
                              List<CrmDataVisibilityService.OwnerAreaRule> ownerAreaRules,
                              List<String> preSalesUserNames) {
    }
}
