/*
 * Declares the read-only queries behind the CRM MCP tools, one method per statement in the XML
 * mapper. Every method returns raw rows as maps keyed by column label. The groups are: the
 * caller's profile, roles and organizations; dictionary lookups; paged searches over CRM records;
 * single-record details with capped child lists; cross-entity keyword searches; and dashboard
 * metrics with grouped summaries. All but three methods take a tenantId, and because the
 * MyBatis-Plus tenant-line plugin is switched off for the whole interface, no tenant condition is
 * added automatically; any new statement here has to take and apply tenantId itself.
 */
package com.raldavel.crm.llm.mapper;

import com.baomidou.mybatisplus.annotation.InterceptorIgnore;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * CRM MCP 工具的只读查询（SQL 见 mapper/llm/LlmMcpMapper.xml）。
 * 租户范围在 SQL 中按数据归属人的租户成员关系显式限定；可见范围由 McpDataPermissionInterceptor 追加。
 */
@Mapper
@InterceptorIgnore(tenantLine = "true")
public interface LlmMcpMapper {

    /**
     * Takes no tenantId, so nothing in this signature narrows the profile by tenant. For a
     * single-map return, MyBatis gives null when no row comes back and throws when more than one
     * does.
     */
    Map<String, Object> selectUserProfile(@Param("userId") Long userId);

    /**
     * Takes the same userId and tenantId pair as selectUserOrgs, so callers pass the tenant they
     * are acting in to both. Each row is a map whose value types come from the JDBC driver, so
     * callers must cast them.
     */
    List<Map<String, Object>> selectUserRoles(@Param("userId") Long userId, @Param("tenantId") Long tenantId);

    /**
     * Returns a list, so a user with no organization in the tenant gets an empty list rather than
     * null.
     */
    List<Map<String, Object>> selectUserOrgs(@Param("userId") Long userId, @Param("tenantId") Long tenantId);

    /**
     * Neither dictionary query takes tenantId or ownerUserId, so nothing in these signatures
     * scopes them by tenant or user. For page 3 at 20 rows per page, a caller passes limit 20 and
     * offset 40.
     */
    List<Map<String, Object>> selectDictTypes(@Param("keyword") String keyword,
                                              @Param("limit") int limit,
                                              @Param("offset") int offset);

    /**
     * typeCode names the dictionary type whose options are wanted; keyword, limit and offset work
     * as in selectDictTypes.
     */
    List<Map<String, Object>> selectDictOptions(@Param("typeCode") String typeCode,
                                                @Param("keyword") String keyword,
                                                @Param("limit") int limit,
                                                @Param("offset") int offset);

    /**
     * Here status is a boxed Integer, while the CRM-record searches take status as a String, so
     * user status has to be passed in numeric form.
     */
    List<Map<String, Object>> searchOrgUsers(@Param("keyword") String keyword,
                                             @Param("status") Integer status,
                                             @Param("tenantId") Long tenantId,
                                             @Param("limit") int limit,
                                             @Param("offset") int offset);

    /**
     * Same keyword, tenant and paging shape as searchOrgUsers, without a status filter.
     */
    List<Map<String, Object>> searchOrganizations(@Param("keyword") String keyword,
                                                  @Param("tenantId") Long tenantId,
                                                  @Param("limit") int limit,
                                                  @Param("offset") int offset);

    /**
     * Same shape as searchOrganizations, over roles.
     */
    List<Map<String, Object>> searchRoles(@Param("keyword") String keyword,
                                          @Param("tenantId") Long tenantId,
                                          @Param("limit") int limit,
                                          @Param("offset") int offset);

    /**
     * The widest filter set among the searches: text, status, priority, business type, a date
     * range and an owner. The object parameters can be passed as null, while limit and offset are
     * primitives and are always sent.
     */
    List<Map<String, Object>> searchTodos(@Param("keyword") String keyword,
                                          @Param("status") String status,
                                          @Param("priority") String priority,
                                          @Param("bizType") String bizType,
                                          @Param("startDate") LocalDate startDate,
                                          @Param("endDate") LocalDate endDate,
                                          @Param("ownerUserId") Long ownerUserId,
                                          @Param("tenantId") Long tenantId,
                                          @Param("limit") int limit,
                                          @Param("offset") int offset);

    /**
     * Unlike the other searches, owner and tenant come first in the parameter list.
     * includeArchived is a primitive boolean, so it is always sent as true or false and cannot be
     * left unset.
     */
    List<Map<String, Object>> searchOpportunities(@Param("ownerUserId") Long ownerUserId,
                                                  @Param("tenantId") Long tenantId,
                                                  @Param("keyword") String keyword,
                                                  @Param("stage") String stage,
                                                  @Param("includeArchived") boolean includeArchived,
                                                  @Param("limit") int limit,
                                                  @Param("offset") int offset);

    /**
     * Same filter set as searchTodos without priority.
     */
    List<Map<String, Object>> searchCheckins(@Param("keyword") String keyword,
                                             @Param("status") String status,
                                             @Param("bizType") String bizType,
                                             @Param("startDate") LocalDate startDate,
                                             @Param("endDate") LocalDate endDate,
                                             @Param("ownerUserId") Long ownerUserId,
                                             @Param("tenantId") Long tenantId,
                                             @Param("limit") int limit,
                                             @Param("offset") int offset);

    List<Map<String, Object>> searchWorkReports(@Param("startDate") LocalDate startDate,
                                                @Param("endDate") LocalDate endDate,
                                                @Param("userId") Long userId,
                                                @Param("tenantId") Long tenantId,
                                                @Param("keyword") String keyword,
                                                @Param("status") String status,
                                                @Param("limit") int limit,
                                                @Param("offset") int offset);

    /**
     * Returns one row for a given user, tenant and day, or null when the statement yields none;
     * more than one row makes MyBatis throw.
     */
    Map<String, Object> selectWorkTodayStatus(@Param("userId") Long userId,
                                              @Param("tenantId") Long tenantId,
                                              @Param("queryDate") LocalDate queryDate);

    /**
     * Adds stage and intent level to the keyword, date-range and owner filters.
     */
    List<Map<String, Object>> searchSalesExpansions(@Param("keyword") String keyword,
                                                    @Param("stage") String stage,
                                                    @Param("intentLevel") String intentLevel,
                                                    @Param("startDate") LocalDate startDate,
                                                    @Param("endDate") LocalDate endDate,
                                                    @Param("ownerUserId") Long ownerUserId,
                                                    @Param("tenantId") Long tenantId,
                                                    @Param("limit") int limit,
                                                    @Param("offset") int offset);

    /**
     * Same parameter list as searchSalesExpansions, over channel expansions.
     */
    List<Map<String, Object>> searchChannelExpansions(@Param("keyword") String keyword,
                                                      @Param("stage") String stage,
                                                      @Param("intentLevel") String intentLevel,
                                                      @Param("startDate") LocalDate startDate,
                                                      @Param("endDate") LocalDate endDate,
                                                      @Param("ownerUserId") Long ownerUserId,
                                                      @Param("tenantId") Long tenantId,
                                                      @Param("limit") int limit,
                                                      @Param("offset") int offset);

    /**
     * Adds status, source and industry filters to the common keyword, date-range and owner set.
     */
    List<Map<String, Object>> searchCustomers(@Param("keyword") String keyword,
                                              @Param("status") String status,
                                              @Param("source") String source,
                                              @Param("industry") String industry,
                                              @Param("startDate") LocalDate startDate,
                                              @Param("endDate") LocalDate endDate,
                                              @Param("ownerUserId") Long ownerUserId,
                                              @Param("tenantId") Long tenantId,
                                              @Param("limit") int limit,
                                              @Param("offset") int offset);

    /**
     * Each detail lookup takes a record id and tenantId and returns one map, or null when no row
     * matches that pair, so callers should treat null as not found.
     */
    Map<String, Object> selectCustomerDetail(@Param("id") Long id,
                                             @Param("tenantId") Long tenantId);

    /**
     * Same id-and-tenant shape as selectCustomerDetail, for one opportunity.
     */
    Map<String, Object> selectOpportunityDetail(@Param("id") Long id,
                                                @Param("tenantId") Long tenantId);

    /**
     * Same shape, for one work report.
     */
    Map<String, Object> selectWorkReportDetail(@Param("id") Long id,
                                               @Param("tenantId") Long tenantId);

    /**
     * Same shape, for one check-in.
     */
    Map<String, Object> selectCheckinDetail(@Param("id") Long id,
                                            @Param("tenantId") Long tenantId);

    /**
     * Same shape, for one sales expansion.
     */
    Map<String, Object> selectSalesExpansionDetail(@Param("id") Long id,
                                                   @Param("tenantId") Long tenantId);

    /**
     * Same shape, for one channel expansion.
     */
    Map<String, Object> selectChannelExpansionDetail(@Param("id") Long id,
                                                     @Param("tenantId") Long tenantId);

    /**
     * Same shape, for one to-do.
     */
    Map<String, Object> selectTodoDetail(@Param("id") Long id,
                                         @Param("tenantId") Long tenantId);

    /**
     * The child-list queries take limit but no offset, so each returns at most limit rows and this
     * method cannot fetch the rest.
     */
    List<Map<String, Object>> selectCustomerOpportunities(@Param("id") Long id,
                                                          @Param("tenantId") Long tenantId,
                                                          @Param("limit") int limit);

    /**
     * Same capped id, tenant and limit shape, for an opportunity's follow-ups.
     */
    List<Map<String, Object>> selectOpportunityFollowups(@Param("id") Long id,
                                                         @Param("tenantId") Long tenantId,
                                                         @Param("limit") int limit);

    /**
     * Same capped shape, for a work report's comments.
     */
    List<Map<String, Object>> selectWorkReportComments(@Param("id") Long id,
                                                       @Param("tenantId") Long tenantId,
                                                       @Param("limit") int limit);

    /**
     * The first of two capped child lists for a sales expansion: its follow-ups.
     */
    List<Map<String, Object>> selectSalesExpansionFollowups(@Param("id") Long id,
                                                            @Param("tenantId") Long tenantId,
                                                            @Param("limit") int limit);

    /**
     * Opportunities under a sales expansion, capped at limit.
     */
    List<Map<String, Object>> selectSalesExpansionOpportunities(@Param("id") Long id,
                                                                @Param("tenantId") Long tenantId,
                                                                @Param("limit") int limit);

    /**
     * The first of three capped child lists for a channel expansion: its contacts.
     */
    List<Map<String, Object>> selectChannelExpansionContacts(@Param("id") Long id,
                                                             @Param("tenantId") Long tenantId,
                                                             @Param("limit") int limit);

    /**
     * Follow-ups of a channel expansion, capped at limit.
     */
    List<Map<String, Object>> selectChannelExpansionFollowups(@Param("id") Long id,
                                                              @Param("tenantId") Long tenantId,
                                                              @Param("limit") int limit);

    /**
     * Opportunities of a channel expansion, capped at limit.
     */
    List<Map<String, Object>> selectChannelExpansionOpportunities(@Param("id") Long id,
                                                                  @Param("tenantId") Long tenantId,
                                                                  @Param("limit") int limit);

    /**
     * bizType comes first, ahead of keyword; the other filters and paging match the searches
     * above.
     */
    List<Map<String, Object>> searchFollowups(@Param("bizType") String bizType,
                                              @Param("keyword") String keyword,
                                              @Param("startDate") LocalDate startDate,
                                              @Param("endDate") LocalDate endDate,
                                              @Param("ownerUserId") Long ownerUserId,
                                              @Param("tenantId") Long tenantId,
                                              @Param("limit") int limit,
                                              @Param("offset") int offset);

    /**
     * The universalSearch methods share one signature: keyword, owner, tenant, date range and a
     * limit with no offset. Each therefore returns only a capped first batch for its entity type
     * and cannot page further.
     */
    List<Map<String, Object>> universalSearchCustomers(@Param("keyword") String keyword,
                                                       @Param("ownerUserId") Long ownerUserId,
                                                       @Param("tenantId") Long tenantId,
                                                       @Param("startDate") LocalDate startDate,
                                                       @Param("endDate") LocalDate endDate,
                                                       @Param("limit") int limit);

    /**
     * Same capped signature, over opportunities.
     */
    List<Map<String, Object>> universalSearchOpportunities(@Param("keyword") String keyword,
                                                           @Param("ownerUserId") Long ownerUserId,
                                                           @Param("tenantId") Long tenantId,
                                                           @Param("startDate") LocalDate startDate,
                                                           @Param("endDate") LocalDate endDate,
                                                           @Param("limit") int limit);

    /**
     * Same capped signature, over sales expansions.
     */
    List<Map<String, Object>> universalSearchSalesExpansions(@Param("keyword") String keyword,
                                                             @Param("ownerUserId") Long ownerUserId,
                                                             @Param("tenantId") Long tenantId,
                                                             @Param("startDate") LocalDate startDate,
                                                             @Param("endDate") LocalDate endDate,
                                                             @Param("limit") int limit);

    /**
     * Same capped signature, over channel expansions.
     */
    List<Map<String, Object>> universalSearchChannelExpansions(@Param("keyword") String keyword,
                                                               @Param("ownerUserId") Long ownerUserId,
                                                               @Param("tenantId") Long tenantId,
                                                               @Param("startDate") LocalDate startDate,
                                                               @Param("endDate") LocalDate endDate,
                                                               @Param("limit") int limit);

    /**
     * Same capped signature, over work reports; the owner parameter is ownerUserId here, unlike
     * searchWorkReports, which names it userId.
     */
    List<Map<String, Object>> universalSearchWorkReports(@Param("keyword") String keyword,
                                                         @Param("ownerUserId") Long ownerUserId,
                                                         @Param("tenantId") Long tenantId,
                                                         @Param("startDate") LocalDate startDate,
                                                         @Param("endDate") LocalDate endDate,
                                                         @Param("limit") int limit);

    /**
     * Same capped signature, over check-ins.
     */
    List<Map<String, Object>> universalSearchCheckins(@Param("keyword") String keyword,
                                                      @Param("ownerUserId") Long ownerUserId,
                                                      @Param("tenantId") Long tenantId,
                                                      @Param("startDate") LocalDate startDate,
                                                      @Param("endDate") LocalDate endDate,
                                                      @Param("limit") int limit);

    /**
     * Same capped signature, over follow-ups, with no bizType parameter, unlike searchFollowups.
     */
    List<Map<String, Object>> universalSearchFollowups(@Param("keyword") String keyword,
                                                       @Param("ownerUserId") Long ownerUserId,
                                                       @Param("tenantId") Long tenantId,
                                                       @Param("startDate") LocalDate startDate,
                                                       @Param("endDate") LocalDate endDate,
                                                       @Param("limit") int limit);

    /**
     * Same capped signature, over to-dos.
     */
    List<Map<String, Object>> universalSearchTodos(@Param("keyword") String keyword,
                                                   @Param("ownerUserId") Long ownerUserId,
                                                   @Param("tenantId") Long tenantId,
                                                   @Param("startDate") LocalDate startDate,
                                                   @Param("endDate") LocalDate endDate,
                                                   @Param("limit") int limit);

    /**
     * Same capped signature, over activities.
     */
    List<Map<String, Object>> universalSearchActivities(@Param("keyword") String keyword,
                                                        @Param("ownerUserId") Long ownerUserId,
                                                        @Param("tenantId") Long tenantId,
                                                        @Param("startDate") LocalDate startDate,
                                                        @Param("endDate") LocalDate endDate,
                                                        @Param("limit") int limit);

    /**
     * The dashboard metric queries each return a single row of aggregate columns for a date range,
     * owner and tenant; a null return means the statement produced no row.
     */
    Map<String, Object> dashboardCustomerMetric(@Param("startDate") LocalDate startDate,
                                                @Param("endDate") LocalDate endDate,
                                                @Param("ownerUserId") Long ownerUserId,
                                                @Param("tenantId") Long tenantId);

    /**
     * Same four parameters as dashboardCustomerMetric, for new opportunities.
     */
    Map<String, Object> dashboardNewOpportunityMetric(@Param("startDate") LocalDate startDate,
                                                      @Param("endDate") LocalDate endDate,
                                                      @Param("ownerUserId") Long ownerUserId,
                                                      @Param("tenantId") Long tenantId);

    /**
     * Same four parameters, for won opportunities.
     */
    Map<String, Object> dashboardWonOpportunityMetric(@Param("startDate") LocalDate startDate,
                                                      @Param("endDate") LocalDate endDate,
                                                      @Param("ownerUserId") Long ownerUserId,
                                                      @Param("tenantId") Long tenantId);

    /**
     * Same four parameters, for daily reports.
     */
    Map<String, Object> dashboardDailyReportMetric(@Param("startDate") LocalDate startDate,
                                                   @Param("endDate") LocalDate endDate,
                                                   @Param("ownerUserId") Long ownerUserId,
                                                   @Param("tenantId") Long tenantId);

    /**
     * Same four parameters, for check-ins.
     */
    Map<String, Object> dashboardCheckinMetric(@Param("startDate") LocalDate startDate,
                                               @Param("endDate") LocalDate endDate,
                                               @Param("ownerUserId") Long ownerUserId,
                                               @Param("tenantId") Long tenantId);

    /**
     * Returns a list paged with limit and offset, unlike the single-row metrics above.
     */
    List<Map<String, Object>> salesPerformance(@Param("startDate") LocalDate startDate,
                                               @Param("endDate") LocalDate endDate,
                                               @Param("ownerUserId") Long ownerUserId,
                                               @Param("tenantId") Long tenantId,
                                               @Param("limit") int limit,
                                               @Param("offset") int offset);

    /**
     * Same range, owner, tenant and paging shape as salesPerformance.
     */
    List<Map<String, Object>> opportunityFunnel(@Param("startDate") LocalDate startDate,
                                                @Param("endDate") LocalDate endDate,
                                                @Param("ownerUserId") Long ownerUserId,
                                                @Param("tenantId") Long tenantId,
                                                @Param("limit") int limit,
                                                @Param("offset") int offset);

    /**
     * bucket is a String passed to the SQL, and nothing in this signature limits its values.
     */
    List<Map<String, Object>> opportunityTrend(@Param("startDate") LocalDate startDate,
                                               @Param("endDate") LocalDate endDate,
                                               @Param("ownerUserId") Long ownerUserId,
                                               @Param("tenantId") Long tenantId,
                                               @Param("bucket") String bucket,
                                               @Param("limit") int limit,
                                               @Param("offset") int offset);

    /**
     * groupBy is free text at this level, and nothing in the signature limits it to known
     * groupings.
     */
    List<Map<String, Object>> dailyReportCompletion(@Param("startDate") LocalDate startDate,
                                                    @Param("endDate") LocalDate endDate,
                                                    @Param("ownerUserId") Long ownerUserId,
                                                    @Param("tenantId") Long tenantId,
                                                    @Param("groupBy") String groupBy,
                                                    @Param("limit") int limit,
                                                    @Param("offset") int offset);

    /**
     * Same groupBy and paging shape as dailyReportCompletion.
     */
    List<Map<String, Object>> checkinSummary(@Param("startDate") LocalDate startDate,
                                             @Param("endDate") LocalDate endDate,
                                             @Param("ownerUserId") Long ownerUserId,
                                             @Param("tenantId") Long tenantId,
                                             @Param("groupBy") String groupBy,
                                             @Param("limit") int limit,
                                             @Param("offset") int offset);

    /**
     * Returns one aggregate row rather than a grouped list, and takes no paging.
     */
    Map<String, Object> salesExpansionSummary(@Param("startDate") LocalDate startDate,
                                              @Param("endDate") LocalDate endDate,
                                              @Param("ownerUserId") Long ownerUserId,
                                              @Param("tenantId") Long tenantId);

    /**
     * Single-row summary with the same parameters as salesExpansionSummary.
     */
    Map<String, Object> channelExpansionSummary(@Param("startDate") LocalDate startDate,
                                                @Param("endDate") LocalDate endDate,
                                                @Param("ownerUserId") Long ownerUserId,
                                                @Param("tenantId") Long tenantId);

    /**
     * Grouped and paged like checkinSummary, with groupBy passed straight to the SQL.
     */
    List<Map<String, Object>> customerSummary(@Param("startDate") LocalDate startDate,
                                              @Param("endDate") LocalDate endDate,
                                              @Param("ownerUserId") Long ownerUserId,
                                              @Param("tenantId") Long tenantId,
                                              @Param("groupBy") String groupBy,
                                              @Param("limit") int limit,
                                              @Param("offset") int offset);

    /**
     * Same grouped and paged shape, over to-dos.
     */
    List<Map<String, Object>> todoSummary(@Param("startDate") LocalDate startDate,
                                          @Param("endDate") LocalDate endDate,
                                          @Param("ownerUserId") Long ownerUserId,
                                          @Param("tenantId") Long tenantId,
                                          @Param("groupBy") String groupBy,
                                          @Param("limit") int limit,
                                          @Param("offset") int offset);
}
