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

    Map<String, Object> selectUserProfile(@Param("userId") Long userId);

    List<Map<String, Object>> selectUserRoles(@Param("userId") Long userId, @Param("tenantId") Long tenantId);

    List<Map<String, Object>> selectUserOrgs(@Param("userId") Long userId, @Param("tenantId") Long tenantId);

    List<Map<String, Object>> selectDictTypes(@Param("keyword") String keyword,
                                              @Param("limit") int limit,
                                              @Param("offset") int offset);

    List<Map<String, Object>> selectDictOptions(@Param("typeCode") String typeCode,
                                                @Param("keyword") String keyword,
                                                @Param("limit") int limit,
                                                @Param("offset") int offset);

    List<Map<String, Object>> searchOrgUsers(@Param("keyword") String keyword,
                                             @Param("status") Integer status,
                                             @Param("tenantId") Long tenantId,
                                             @Param("limit") int limit,
                                             @Param("offset") int offset);

    List<Map<String, Object>> searchOrganizations(@Param("keyword") String keyword,
                                                  @Param("tenantId") Long tenantId,
                                                  @Param("limit") int limit,
                                                  @Param("offset") int offset);

    List<Map<String, Object>> searchRoles(@Param("keyword") String keyword,
                                          @Param("tenantId") Long tenantId,
                                          @Param("limit") int limit,
                                          @Param("offset") int offset);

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

    List<Map<String, Object>> searchOpportunities(@Param("ownerUserId") Long ownerUserId,
                                                  @Param("tenantId") Long tenantId,
                                                  @Param("keyword") String keyword,
                                                  @Param("stage") String stage,
                                                  @Param("includeArchived") boolean includeArchived,
                                                  @Param("limit") int limit,
                                                  @Param("offset") int offset);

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

    Map<String, Object> selectWorkTodayStatus(@Param("userId") Long userId,
                                              @Param("tenantId") Long tenantId,
                                              @Param("queryDate") LocalDate queryDate);

    List<Map<String, Object>> searchSalesExpansions(@Param("keyword") String keyword,
                                                    @Param("stage") String stage,
                                                    @Param("intentLevel") String intentLevel,
                                                    @Param("startDate") LocalDate startDate,
                                                    @Param("endDate") LocalDate endDate,
                                                    @Param("ownerUserId") Long ownerUserId,
                                                    @Param("tenantId") Long tenantId,
                                                    @Param("limit") int limit,
                                                    @Param("offset") int offset);

    List<Map<String, Object>> searchChannelExpansions(@Param("keyword") String keyword,
                                                      @Param("stage") String stage,
                                                      @Param("intentLevel") String intentLevel,
                                                      @Param("startDate") LocalDate startDate,
                                                      @Param("endDate") LocalDate endDate,
                                                      @Param("ownerUserId") Long ownerUserId,
                                                      @Param("tenantId") Long tenantId,
                                                      @Param("limit") int limit,
                                                      @Param("offset") int offset);
}
