/*
 * Manages sales and channel expansion records and their follow-ups through ExpansionMapper.
 * Listing reads the tenant from the security context. Without a positive tenant it uses the
 * user-based mapper queries; otherwise it asks CrmDataVisibilityService for EXPANSION visibility
 * and picks either tenant-wide or owner-list queries. Follow-ups, contacts and related projects
 * can then be attached in batch. Writes trim the key fields and reject duplicate employee numbers
 * or channel names. Updates and follow-ups first require the record to be owned by the user in the
 * current tenant. Channel contacts are stored with 1-based positions and fully replaced on update.
 */
package com.raldavel.crm.service;

import com.garmeria.security.SpringSecurityTenantProvider;
import com.raldavel.crm.common.BusinessException;
import com.raldavel.crm.dto.expansion.ChannelExpansionContactDTO;
import com.raldavel.crm.dto.expansion.ChannelExpansionContactRequest;
import com.raldavel.crm.dto.expansion.ChannelExpansionItemDTO;
import com.raldavel.crm.dto.expansion.ChannelRelatedProjectSummaryDTO;
import com.raldavel.crm.dto.expansion.CreateChannelExpansionRequest;
import com.raldavel.crm.dto.expansion.CreateExpansionFollowUpRequest;
import com.raldavel.crm.dto.expansion.CreateSalesExpansionRequest;
import com.raldavel.crm.dto.expansion.DictOptionDTO;
import com.raldavel.crm.dto.expansion.ExpansionDuplicateCheckDTO;
import com.raldavel.crm.dto.expansion.ExpansionFollowUpDTO;
import com.raldavel.crm.dto.expansion.ExpansionMetaDTO;
import com.raldavel.crm.dto.expansion.ExpansionOverviewDTO;
import com.raldavel.crm.dto.expansion.RelatedProjectSummaryDTO;
import com.raldavel.crm.dto.expansion.SalesExpansionItemDTO;
import com.raldavel.crm.dto.expansion.UpdateChannelExpansionRequest;
import com.raldavel.crm.dto.expansion.UpdateSalesExpansionRequest;
import com.raldavel.crm.mapper.ExpansionMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 拓展管理：售前拓展（sales）与渠道拓展（channel）及其跟进记录。
 */
@Service
public class ExpansionService {

    private static final String RESOURCE_TYPE = "EXPANSION";
    private static final String BIZ_TYPE_SALES = "sales";
    private static final String BIZ_TYPE_CHANNEL = "channel";
    private static final String INDUSTRY_DICT = "expansion_industry";
    private static final String STAGE_DICT = "expansion_stage";
    private static final String INTENT_LEVEL_DICT = "expansion_intent_level";

    private final ExpansionMapper expansionMapper;
    private final CrmDataVisibilityService dataVisibilityService;
    private final SpringSecurityTenantProvider tenantProvider;

    public ExpansionService(ExpansionMapper expansionMapper,
                            CrmDataVisibilityService dataVisibilityService,
                            SpringSecurityTenantProvider tenantProvider) {
        this.expansionMapper = expansionMapper;
        this.dataVisibilityService = dataVisibilityService;
        this.tenantProvider = tenantProvider;
    }

    /**
     * Passes the three dictionary lists and the province options in the order the DTO constructor
     * takes them.
     */
    public ExpansionMetaDTO getMeta() {
        return new ExpansionMetaDTO(
                expansionMapper.selectDictItems(INDUSTRY_DICT),
                expansionMapper.selectDictItems(STAGE_DICT),
                expansionMapper.selectDictItems(INTENT_LEVEL_DICT),
                expansionMapper.selectProvinceAreaOptions());
    }

    public List<DictOptionDTO> getCityOptions(String provinceName) {
        // A null or blank province returns an empty mutable list without querying.
        String province = trimToNull(provinceName);
        if (province == null) {
            return new ArrayList<>();
        }
        return expansionMapper.selectCityAreaOptionsByProvinceName(province);
    }

    /**
     * 拓展列表：按 EXPANSION 可见范围（本人、角色数据范围、用户数据授权）；可见全部时为本租户全部成员的拓展。
     * 不在租户内（平台，租户ID为 0）时按角色数据范围（@DataScope，平台管理员不限）。
     */
    public ExpansionOverviewDTO getOverview(Long userId, String keyword, boolean includeDetails, Integer limit) {
        String trimmedKeyword = trimToNull(keyword);
        // A null or non-positive limit becomes null and is passed to the mapper that way.
        Integer rowLimit = normalizeLimit(limit);
        Long tenantId = tenantProvider.getCurrentTenantId();
        List<SalesExpansionItemDTO> salesItems;
        List<ChannelExpansionItemDTO> channelItems;
        // A null or non-positive tenant takes the user-based queries.
        if (tenantId == null || tenantId <= 0) {
            salesItems = expansionMapper.selectSalesExpansions(userId, trimmedKeyword, rowLimit);
            channelItems = expansionMapper.selectChannelExpansions(userId, trimmedKeyword, rowLimit);
        } else {
            CrmDataVisibilityService.DataVisibility visibility =
                    dataVisibilityService.resolveVisibility(userId, tenantId, RESOURCE_TYPE);
            // For EXPANSION every owner rule has all areas, because area limits apply only to
            // OPPORTUNITY grants, so the owner ID list alone decides what is visible.
            if (visibility.allDataAccess()) {
                salesItems = expansionMapper.selectSalesExpansionsForTenant(tenantId, trimmedKeyword, rowLimit);
                channelItems = expansionMapper.selectChannelExpansionsForTenant(tenantId, trimmedKeyword, rowLimit);
            } else {
                salesItems = expansionMapper.selectSalesExpansionsByOwnerUserIds(
                        visibility.visibleOwnerUserIds(), trimmedKeyword, rowLimit);
                channelItems = expansionMapper.selectChannelExpansionsByOwnerUserIds(
                        visibility.visibleOwnerUserIds(), trimmedKeyword, rowLimit);
            }
        }
        // Details are attached after the rows are selected, so each kind is fetched in one query
        // keyed by all row IDs instead of one query per row.
        if (includeDetails) {
            attachSalesDetails(userId, salesItems);
            attachChannelDetails(userId, channelItems);
        }
        return new ExpansionOverviewDTO(salesItems, channelItems);
    }

    /**
     * 商机表单的拓展下拉：本租户全部拓展（商机关联拓展时只校验存在），不带明细。
     */
    public ExpansionOverviewDTO getOpportunityFormOptions(Long userId, String keyword, Integer limit) {
        // Unlike getOverview, this skips the visibility lookup, so inside a tenant it offers every
        // expansion of the tenant.
        String trimmedKeyword = trimToNull(keyword);
        Integer rowLimit = normalizeLimit(limit);
        Long tenantId = tenantProvider.getCurrentTenantId();
        if (tenantId == null || tenantId <= 0) {
            return new ExpansionOverviewDTO(expansionMapper.selectSalesExpansions(userId, trimmedKeyword, rowLimit),
                    expansionMapper.selectChannelExpansions(userId, trimmedKeyword, rowLimit));
        }
        return new ExpansionOverviewDTO(expansionMapper.selectSalesExpansionsForTenant(tenantId, trimmedKeyword, rowLimit),
                expansionMapper.selectChannelExpansionsForTenant(tenantId, trimmedKeyword, rowLimit));
    }

    public ExpansionDuplicateCheckDTO checkSalesEmployeeNoDuplicate(Long userId, String employeeNo, Long excludeId) {
        // A blank employee number never counts as a duplicate; excludeId lets an edited record
        // ignore its own row.
        boolean duplicate = salesEmployeeNoExists(trimToNull(employeeNo), excludeId);
        return new ExpansionDuplicateCheckDTO(duplicate, duplicate ? "工号已存在" : null);
    }

    public ExpansionDuplicateCheckDTO checkChannelNameDuplicate(Long userId, String channelName, Long excludeId) {
        // A blank channel name never counts as a duplicate; excludeId lets an edited record ignore
        // its own row.
        boolean duplicate = channelNameExists(trimToNull(channelName), excludeId);
        return new ExpansionDuplicateCheckDTO(duplicate, duplicate ? "渠道名称已存在" : null);
    }

    @Transactional
    public Long createSalesExpansion(Long userId, CreateSalesExpansionRequest request) {
        // Normalising first makes " E01 " and "E01" compare equal and stores the trimmed value.
        normalizeSales(request);
        if (salesEmployeeNoExists(request.getEmployeeNo(), null)) {
            throw new BusinessException("工号已存在：" + request.getEmployeeNo());
        }
        expansionMapper.insertSalesExpansion(userId, request);
        return request.getId();
    }

    @Transactional
    public Long createChannelExpansion(Long userId, CreateChannelExpansionRequest request) {
        normalizeChannel(request);
        if (channelNameExists(request.getChannelName(), null)) {
            throw new BusinessException("渠道名称已存在：" + request.getChannelName());
        }
        // The service assigns the channel code from the mapper, replacing any value in the
        // request, before the insert.
        request.setChannelCode(expansionMapper.selectNextChannelCode());
        expansionMapper.insertChannelExpansion(userId, request);
        // Contacts are inserted after the channel row so they can use the ID read from the
        // request.
        insertContacts(request.getId(), request.getContacts());
        return request.getId();
    }

    @Transactional
    public void updateSalesExpansion(Long userId, Long id, UpdateSalesExpansionRequest request) {
        // Ownership is checked before normalising and the duplicate check, so an inaccessible
        // record fails with the not-found message whatever the request holds.
        requireOwned(BIZ_TYPE_SALES, userId, id);
        normalizeSales(request);
        // Passing the record's own ID excludes it, so saving an unchanged employee number is not
        // reported as a duplicate.
        if (salesEmployeeNoExists(request.getEmployeeNo(), id)) {
            throw new BusinessException("工号已存在：" + request.getEmployeeNo());
        }
        expansionMapper.updateSalesExpansion(userId, id, request);
    }

    @Transactional
    public void updateChannelExpansion(Long userId, Long id, UpdateChannelExpansionRequest request) {
        requireOwned(BIZ_TYPE_CHANNEL, userId, id);
        normalizeChannel(request);
        if (channelNameExists(request.getChannelName(), id)) {
            throw new BusinessException("渠道名称已存在：" + request.getChannelName());
        }
        expansionMapper.updateChannelExpansion(userId, id, request);
        // All existing contacts are deleted and the request's list is inserted again with fresh
        // positions; a null list leaves the channel with no contacts.
        expansionMapper.deleteChannelContacts(id);
        insertContacts(id, request.getContacts());
    }

    /**
     * 新增跟进记录，bizType 为 sales 或 channel；返回跟进记录ID。
     */
    public Long createFollowUp(Long userId, String bizType, Long bizId, CreateExpansionFollowUpRequest request) {
        // The type is trimmed and lower-cased, so " Sales " is accepted as sales, while null
        // becomes empty and is rejected.
        String normalizedBizType = bizType == null ? "" : bizType.trim().toLowerCase(Locale.ROOT);
        if (!BIZ_TYPE_SALES.equals(normalizedBizType) && !BIZ_TYPE_CHANNEL.equals(normalizedBizType)) {
            throw new BusinessException("不支持的拓展类型：" + bizType);
        }
        // The follow-up is inserted only after the parent record is confirmed as owned in the
        // current tenant.
        requireOwned(normalizedBizType, userId, bizId);
        expansionMapper.insertExpansionFollowUp(normalizedBizType, bizId, userId, request);
        return request.getId();
    }

    /**
     * A null ID counts as no match. Any type other than sales is checked against the channel
     * table, so callers pass only the two validated values. The tenant ID from the security
     * context is passed on as is, even when null.
     */
    private void requireOwned(String bizType, Long userId, Long id) {
        Long tenantId = tenantProvider.getCurrentTenantId();
        int count = id == null ? 0 : BIZ_TYPE_SALES.equals(bizType)
                ? expansionMapper.countOwnedSalesExpansion(userId, tenantId, id)
                : expansionMapper.countOwnedChannelExpansion(userId, tenantId, id);
        if (count <= 0) {
            throw new BusinessException("拓展记录不存在或无权操作");
        }
    }

    /**
     * A null employee number never conflicts; otherwise any matching row is a duplicate, leaving
     * out excludeId when it is given.
     */
    private boolean salesEmployeeNoExists(String employeeNo, Long excludeId) {
        if (employeeNo == null) {
            return false;
        }
        int count = excludeId == null
                ? expansionMapper.countSalesExpansionByEmployeeNo(employeeNo)
                : expansionMapper.countSalesExpansionByEmployeeNoExcludingId(employeeNo, excludeId);
        return count > 0;
    }

    /**
     * A null channel name never conflicts; otherwise any matching row is a duplicate, leaving out
     * excludeId when it is given.
     */
    private boolean channelNameExists(String channelName, Long excludeId) {
        if (channelName == null) {
            return false;
        }
        int count = excludeId == null
                ? expansionMapper.countChannelExpansionByChannelName(channelName)
                : expansionMapper.countChannelExpansionByChannelNameExcludingId(channelName, excludeId);
        return count > 0;
    }

    /**
     * Only the employee number and candidate name are trimmed. Create requests are passed here
     * too, so they are assignable to the update type.
     */
    private void normalizeSales(UpdateSalesExpansionRequest request) {
        request.setEmployeeNo(trimToNull(request.getEmployeeNo()));
        request.setCandidateName(trimToNull(request.getCandidateName()));
    }

    private void normalizeChannel(UpdateChannelExpansionRequest request) {
        request.setChannelName(trimToNull(request.getChannelName()));
    }

    /**
     * Positions start at 1 and follow list order, so the third contact gets 3; a null list inserts
     * nothing.
     */
    private void insertContacts(Long channelExpansionId, List<ChannelExpansionContactRequest> contacts) {
        if (contacts == null) {
            return;
        }
        for (int i = 0; i < contacts.size(); i++) {
            expansionMapper.insertChannelContact(channelExpansionId, i + 1, contacts.get(i));
        }
    }

    /**
     * An empty list returns early, so no query runs with an empty ID list. Follow-ups and projects
     * are grouped by their parent ID, and an item with none gets a new empty list rather than
     * null.
     */
    private void attachSalesDetails(Long userId, List<SalesExpansionItemDTO> items) {
        if (items.isEmpty()) {
            return;
        }
        List<Long> ids = items.stream().map(SalesExpansionItemDTO::getId).toList();
        Map<Long, List<ExpansionFollowUpDTO>> followUps = expansionMapper.selectSalesFollowUps(userId, ids).stream()
                .collect(Collectors.groupingBy(ExpansionFollowUpDTO::getBizId));
        Map<Long, List<RelatedProjectSummaryDTO>> projects = expansionMapper.selectSalesRelatedProjects(userId, ids).stream()
                .collect(Collectors.groupingBy(RelatedProjectSummaryDTO::getSalesExpansionId));
        for (SalesExpansionItemDTO item : items) {
            item.setFollowUps(followUps.getOrDefault(item.getId(), new ArrayList<>()));
            item.setRelatedProjects(projects.getOrDefault(item.getId(), new ArrayList<>()));
        }
    }

    /**
     * Works like the sales version but also attaches contacts, so three batch queries cover all
     * listed channels.
     */
    private void attachChannelDetails(Long userId, List<ChannelExpansionItemDTO> items) {
        if (items.isEmpty()) {
            return;
        }
        List<Long> ids = items.stream().map(ChannelExpansionItemDTO::getId).toList();
        Map<Long, List<ChannelExpansionContactDTO>> contacts = expansionMapper.selectChannelContacts(userId, ids).stream()
                .collect(Collectors.groupingBy(ChannelExpansionContactDTO::getChannelExpansionId));
        Map<Long, List<ExpansionFollowUpDTO>> followUps = expansionMapper.selectChannelFollowUps(userId, ids).stream()
                .collect(Collectors.groupingBy(ExpansionFollowUpDTO::getBizId));
        Map<Long, List<ChannelRelatedProjectSummaryDTO>> projects = expansionMapper.selectChannelRelatedProjects(userId, ids)
                .stream()
                .collect(Collectors.groupingBy(ChannelRelatedProjectSummaryDTO::getChannelExpansionId));
        for (ChannelExpansionItemDTO item : items) {
            item.setContacts(contacts.getOrDefault(item.getId(), new ArrayList<>()));
            item.setFollowUps(followUps.getOrDefault(item.getId(), new ArrayList<>()));
            item.setRelatedProjects(projects.getOrDefault(item.getId(), new ArrayList<>()));
        }
    }

    /**
     * For example, 0 or -5 become null, and 20 stays 20.
     */
    private Integer normalizeLimit(Integer limit) {
        return limit == null || limit <= 0 ? null : limit;
    }

    /**
     * Whitespace-only input becomes null, so later null checks cover both missing and blank
     * values.
     */
    private String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
