/*
 * A MyBatis mapper for opportunities, their customers and follow-ups, plus dictionary and area
 * lookups that translate between stored values and labels. Visibility is passed in two ways. The
 * list, detail and follow-up reads take an explicit bundle: userId, allDataAccess, visible owner
 * ids, OwnerAreaRule entries from CrmDataVisibilityService, and the presales user id and names.
 * Most single-record reads and writes instead carry a DataScope annotation on alias o or c. The
 * integration lookup and update take no userId. Separate Oms methods read a push flag, read a push
 * payload and mark a record pushed.
 */
package com.raldavel.crm.mapper;

import com.raldavel.crm.dto.opportunity.CreateOpportunityFollowUpRequest;
import com.raldavel.crm.dto.opportunity.CreateOpportunityRequest;
import com.raldavel.crm.dto.opportunity.CurrentUserAccountDTO;
import com.raldavel.crm.dto.opportunity.OpportunityCustomerSnapshotDTO;
import com.raldavel.crm.dto.opportunity.OpportunityDictOptionDTO;
import com.raldavel.crm.dto.opportunity.OpportunityFollowUpDTO;
import com.raldavel.crm.dto.opportunity.OpportunityIntegrationTargetDTO;
import com.raldavel.crm.dto.opportunity.OpportunityItemDTO;
import com.raldavel.crm.dto.opportunity.OpportunityOmsPushDataDTO;
import com.raldavel.crm.dto.opportunity.UpdateOpportunityIntegrationRequest;
import com.raldavel.crm.service.CrmDataVisibilityService;
import com.garmeria.annotation.DataScope;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface OpportunityMapper {

    List<OpportunityDictOptionDTO> selectDictItems(@Param("typeCode") String typeCode);

    List<OpportunityDictOptionDTO> selectProvinceAreaOptions();

    List<OpportunityDictOptionDTO> selectProjectOwnershipLocationOptions();

    /**
     * MyBatis returns null when no area code matches value, and throws if more than one row comes
     * back.
     */
    String selectProvinceAreaCodeByAnyName(@Param("value") String value);

    /**
     * selectDictLabel and selectDictValueByLabel translate in opposite directions within one
     * typeCode. Each returns null when nothing matches.
     */
    String selectDictLabel(@Param("typeCode") String typeCode,
                           @Param("itemValue") String itemValue);

    String selectDictValueByLabel(@Param("typeCode") String typeCode,
                                  @Param("itemLabel") String itemLabel);

    /**
     * All ten arguments are bound by name. allDataAccess is a primitive boolean and can never be
     * null, while archived is a Boolean that may be null. Both owner filters and the presales
     * names are passed as lists.
     */
    List<OpportunityItemDTO> selectOpportunities(@Param("userId") Long userId,
                                                 @Param("keyword") String keyword,
                                                 @Param("stage") String stage,
                                                 @Param("allDataAccess") boolean allDataAccess,
                                                 @Param("visibleOwnerUserIds") List<Long> visibleOwnerUserIds,
                                                 @Param("visibleOwnerAreaRules") List<CrmDataVisibilityService.OwnerAreaRule> visibleOwnerAreaRules,
                                                 @Param("preSalesUserId") Long preSalesUserId,
                                                 @Param("preSalesUserNames") List<String> preSalesUserNames,
                                                 @Param("limit") Integer limit,
                                                 @Param("archived") Boolean archived);

    /**
     * Takes the same visibility bundle as selectOpportunities but without keyword, stage, limit
     * and archived. Returns null when no row matches and throws TooManyResultsException if the SQL
     * yields more than one.
     */
    OpportunityItemDTO selectOpportunityDetail(@Param("userId") Long userId,
                                               @Param("opportunityId") Long opportunityId,
                                               @Param("allDataAccess") boolean allDataAccess,
                                               @Param("visibleOwnerUserIds") List<Long> visibleOwnerUserIds,
                                               @Param("visibleOwnerAreaRules") List<CrmDataVisibilityService.OwnerAreaRule> visibleOwnerAreaRules,
                                               @Param("preSalesUserId") Long preSalesUserId,
                                               @Param("preSalesUserNames") List<String> preSalesUserNames);

    /**
     * Takes a list of opportunityIds, so follow-ups for many opportunities load in one call under
     * the same visibility parameters as the list query.
     */
    List<OpportunityFollowUpDTO> selectOpportunityFollowUps(@Param("userId") Long userId,
                                                             @Param("opportunityIds") List<Long> opportunityIds,
                                                             @Param("allDataAccess") boolean allDataAccess,
                                                             @Param("visibleOwnerUserIds") List<Long> visibleOwnerUserIds,
                                                             @Param("visibleOwnerAreaRules") List<CrmDataVisibilityService.OwnerAreaRule> visibleOwnerAreaRules,
                                                             @Param("preSalesUserId") Long preSalesUserId,
                                                             @Param("preSalesUserNames") List<String> preSalesUserNames);

    /**
     * Returns null when no customer with that name is found for the given userId and tenantId.
     */
    @DataScope(tableAlias = "c", ownerColumn = "owner_user_id")
    Long selectOwnedCustomerIdByName(@Param("userId") Long userId,
                                     @Param("tenantId") Long tenantId,
                                     @Param("customerName") String customerName);

    @DataScope(tableAlias = "o", ownerColumn = "owner_user_id")
    OpportunityCustomerSnapshotDTO selectOpportunityCustomerSnapshot(@Param("userId") Long userId,
                                                                     @Param("opportunityId") Long opportunityId);

    /**
     * The customer id is passed in as a parameter, alongside userId, customerName and source.
     */
    int insertCustomer(@Param("id") Long id,
                       @Param("userId") Long userId,
                       @Param("customerName") String customerName,
                       @Param("source") String source);

    /**
     * customerId is passed beside request rather than inside it. The return value is the inserted
     * row count.
     */
    int insertOpportunity(@Param("userId") Long userId,
                          @Param("customerId") Long customerId,
                          @Param("request") CreateOpportunityRequest request);

    /**
     * Sets opportunityCode on an existing row found by opportunityId and returns the number of
     * rows updated.
     */
    @DataScope(tableAlias = "o", ownerColumn = "owner_user_id")
    int updateOpportunityCode(@Param("userId") Long userId,
                              @Param("opportunityId") Long opportunityId,
                              @Param("opportunityCode") String opportunityCode);

    @DataScope(tableAlias = "o", ownerColumn = "owner_user_id")
    int countOwnedOpportunity(@Param("userId") Long userId,
                              @Param("tenantId") Long tenantId,
                              @Param("id") Long id);

    /**
     * countSalesExpansionById and countChannelExpansionById take only an id, with no userId and no
     * DataScope annotation.
     */
    int countSalesExpansionById(@Param("id") Long id);

    int countChannelExpansionById(@Param("id") Long id);

    /**
     * Uses the Boolean wrapper, so null comes back when no row is returned, as distinct from
     * false. Callers must handle all three states. selectPushedToOms behaves the same way.
     */
    @DataScope(tableAlias = "o", ownerColumn = "owner_user_id")
    Boolean selectArchived(@Param("userId") Long userId,
                           @Param("id") Long id);

    @DataScope(tableAlias = "o", ownerColumn = "owner_user_id")
    Boolean selectPushedToOms(@Param("userId") Long userId,
                              @Param("id") Long id);

    @DataScope(tableAlias = "o", ownerColumn = "owner_user_id")
    OpportunityOmsPushDataDTO selectOpportunityOmsPushData(@Param("userId") Long userId,
                                                           @Param("opportunityId") Long opportunityId);

    /**
     * Carries no DataScope annotation and takes only userId. Returns null when no row matches.
     */
    CurrentUserAccountDTO selectCurrentUserAccount(@Param("userId") Long userId);

    /**
     * Writes the presales id and name in one statement, so the two values are always updated
     * together.
     */
    @DataScope(tableAlias = "o", ownerColumn = "owner_user_id")
    int updateOpportunityPreSales(@Param("userId") Long userId,
                                  @Param("opportunityId") Long opportunityId,
                                  @Param("preSalesId") Long preSalesId,
                                  @Param("preSalesName") String preSalesName);

    @DataScope(tableAlias = "o", ownerColumn = "owner_user_id")
    int updateOpportunity(@Param("userId") Long userId,
                          @Param("opportunityId") Long opportunityId,
                          @Param("customerId") Long customerId,
                          @Param("request") CreateOpportunityRequest request);

    /**
     * Keyed by opportunityCode alone, with no userId and no DataScope annotation, unlike the
     * owner-scoped reads above.
     */
    OpportunityIntegrationTargetDTO selectOpportunityIntegrationTarget(@Param("opportunityCode") String opportunityCode);

    /**
     * Updates by opportunityId with no userId and no DataScope annotation. The fields to write
     * come from request.
     */
    int updateOpportunityByIntegration(@Param("opportunityId") Long opportunityId,
                                       @Param("request") UpdateOpportunityIntegrationRequest request);

    /**
     * Takes opportunityCode alongside opportunityId and returns the number of rows updated.
     */
    @DataScope(tableAlias = "o", ownerColumn = "owner_user_id")
    int markOpportunityOmsPushed(@Param("userId") Long userId,
                                 @Param("opportunityId") Long opportunityId,
                                 @Param("opportunityCode") String opportunityCode);

    /**
     * This follow-up insert carries no DataScope annotation. userId, opportunityId and request are
     * all bound by name.
     */
    int insertOpportunityFollowUp(@Param("userId") Long userId,
                                  @Param("opportunityId") Long opportunityId,
                                  @Param("request") CreateOpportunityFollowUpRequest request);
}
