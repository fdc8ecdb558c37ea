/*
 * A MyBatis mapper for two kinds of expansion record, sales and channel, plus the dictionary and
 * area lookups their forms use. Each kind has three listing variants: one keyed by userId with a
 * DataScope annotation, one by an explicit list of owner ids, and one by tenantId. Every variant
 * also takes keyword and limit. Follow-ups, contacts and related projects are read in batch for a
 * list of bizIds, so children for many parents arrive in one flat list per call. Writes return
 * affected row counts, and the count methods support existence and duplicate checks.
 */
package com.raldavel.crm.mapper;

import com.raldavel.crm.dto.expansion.ChannelExpansionContactDTO;
import com.raldavel.crm.dto.expansion.ChannelExpansionContactRequest;
import com.raldavel.crm.dto.expansion.ChannelExpansionItemDTO;
import com.raldavel.crm.dto.expansion.ChannelRelatedProjectSummaryDTO;
import com.raldavel.crm.dto.expansion.CreateChannelExpansionRequest;
import com.raldavel.crm.dto.expansion.CreateExpansionFollowUpRequest;
import com.raldavel.crm.dto.expansion.CreateSalesExpansionRequest;
import com.raldavel.crm.dto.expansion.DictOptionDTO;
import com.raldavel.crm.dto.expansion.ExpansionFollowUpDTO;
import com.raldavel.crm.dto.expansion.RelatedProjectSummaryDTO;
import com.raldavel.crm.dto.expansion.SalesExpansionItemDTO;
import com.raldavel.crm.dto.expansion.UpdateChannelExpansionRequest;
import com.raldavel.crm.dto.expansion.UpdateSalesExpansionRequest;
import com.garmeria.annotation.DataScope;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface ExpansionMapper {

    /**
     * typeCode selects which dictionary type's items are returned. The area lookups below reuse
     * the same DictOptionDTO shape.
     */
    List<DictOptionDTO> selectDictItems(@Param("typeCode") String typeCode);

    List<DictOptionDTO> selectProvinceAreaOptions();

    /**
     * Takes a province name, not an id, and returns an empty list when no city matches.
     */
    List<DictOptionDTO> selectCityAreaOptionsByProvinceName(@Param("provinceName") String provinceName);

    /**
     * MyBatis returns null for this String when the statement yields no row, and throws if it
     * yields more than one.
     */
    String selectNextChannelCode();

    @DataScope(tableAlias = "s", ownerColumn = "owner_user_id")
    List<SalesExpansionItemDTO> selectSalesExpansions(@Param("userId") Long userId,
                                                      @Param("keyword") String keyword,
                                                      @Param("limit") Integer limit);

    /**
     * ownerUserIds is bound as one list under that name for the SQL to iterate. This variant has
     * no DataScope annotation, so which owners are covered depends only on the ids the caller
     * passes.
     */
    List<SalesExpansionItemDTO> selectSalesExpansionsByOwnerUserIds(@Param("ownerUserIds") List<Long> ownerUserIds,
                                                                    @Param("keyword") String keyword,
                                                                    @Param("limit") Integer limit);

    @DataScope(tableAlias = "c", ownerColumn = "owner_user_id")
    List<ChannelExpansionItemDTO> selectChannelExpansions(@Param("userId") Long userId,
                                                          @Param("keyword") String keyword,
                                                          @Param("limit") Integer limit);

    List<ChannelExpansionItemDTO> selectChannelExpansionsByOwnerUserIds(@Param("ownerUserIds") List<Long> ownerUserIds,
                                                                        @Param("keyword") String keyword,
                                                                        @Param("limit") Integer limit);

    /**
     * This tenant-wide variant takes tenantId with no userId and carries no DataScope annotation.
     * The channel variant below has the same shape.
     */
    List<SalesExpansionItemDTO> selectSalesExpansionsForTenant(@Param("tenantId") Long tenantId,
                                                               @Param("keyword") String keyword,
                                                               @Param("limit") Integer limit);

    List<ChannelExpansionItemDTO> selectChannelExpansionsForTenant(@Param("tenantId") Long tenantId,
                                                                   @Param("keyword") String keyword,
                                                                   @Param("limit") Integer limit);

    /**
     * bizIds lists the parent records whose follow-ups are fetched in one call. Results for every
     * parent come back in a single list, so callers must split them by parent themselves.
     */
    List<ExpansionFollowUpDTO> selectSalesFollowUps(@Param("userId") Long userId,
                                                    @Param("bizIds") List<Long> bizIds);

    List<RelatedProjectSummaryDTO> selectSalesRelatedProjects(@Param("userId") Long userId,
                                                              @Param("bizIds") List<Long> bizIds);

    List<ExpansionFollowUpDTO> selectChannelFollowUps(@Param("userId") Long userId,
                                                      @Param("bizIds") List<Long> bizIds);

    List<ChannelExpansionContactDTO> selectChannelContacts(@Param("userId") Long userId,
                                                           @Param("bizIds") List<Long> bizIds);

    List<ChannelRelatedProjectSummaryDTO> selectChannelRelatedProjects(@Param("userId") Long userId,
                                                                       @Param("bizIds") List<Long> bizIds);

    /**
     * request is bound as one object, so the SQL reads its fields under the prefix request. The
     * return value is the inserted row count.
     */
    int insertSalesExpansion(@Param("userId") Long userId,
                             @Param("request") CreateSalesExpansionRequest request);

    int insertChannelExpansion(@Param("userId") Long userId,
                               @Param("request") CreateChannelExpansionRequest request);

    /**
     * Inserts one contact per call. sortOrder comes from the caller, so the order among a
     * channel's contacts depends only on the values passed in.
     */
    int insertChannelContact(@Param("channelExpansionId") Long channelExpansionId,
                             @Param("sortOrder") Integer sortOrder,
                             @Param("contact") ChannelExpansionContactRequest contact);

    /**
     * Returns how many contacts were deleted. 0 is a normal result for a channel with no contacts.
     */
    int deleteChannelContacts(@Param("channelExpansionId") Long channelExpansionId);

    /**
     * Returns the number of rows updated, so 0 means no row was changed for this userId and id.
     */
    @DataScope(tableAlias = "s", ownerColumn = "owner_user_id")
    int updateSalesExpansion(@Param("userId") Long userId,
                             @Param("id") Long id,
                             @Param("request") UpdateSalesExpansionRequest request);

    /**
     * Each count has an ExcludingId twin that takes excludeId, so a value can be checked on update
     * without counting the row being edited.
     */
    int countSalesExpansionByEmployeeNo(@Param("employeeNo") String employeeNo);

    int countSalesExpansionByEmployeeNoExcludingId(@Param("employeeNo") String employeeNo,
                                                   @Param("excludeId") Long excludeId);

    int countChannelExpansionByChannelName(@Param("channelName") String channelName);

    int countChannelExpansionByChannelNameExcludingId(@Param("channelName") String channelName,
                                                      @Param("excludeId") Long excludeId);

    @DataScope(tableAlias = "c", ownerColumn = "owner_user_id")
    int updateChannelExpansion(@Param("userId") Long userId,
                               @Param("id") Long id,
                               @Param("request") UpdateChannelExpansionRequest request);

    /**
     * Takes userId, tenantId and id together. The result is a row count, so any value above 0
     * means a matching row exists.
     */
    @DataScope(tableAlias = "s", ownerColumn = "owner_user_id")
    int countOwnedSalesExpansion(@Param("userId") Long userId,
                                 @Param("tenantId") Long tenantId,
                                 @Param("id") Long id);

    @DataScope(tableAlias = "c", ownerColumn = "owner_user_id")
    int countOwnedChannelExpansion(@Param("userId") Long userId,
                                   @Param("tenantId") Long tenantId,
                                   @Param("id") Long id);

    /**
     * One insert serves both expansion kinds: bizType tells which kind of record bizId refers to.
     */
    int insertExpansionFollowUp(@Param("bizType") String bizType,
                                @Param("bizId") Long bizId,
                                @Param("userId") Long userId,
                                @Param("request") CreateExpansionFollowUpRequest request);
}
