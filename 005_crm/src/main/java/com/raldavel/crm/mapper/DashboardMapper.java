/*
 * A MyBatis mapper whose statements feed a dashboard: one welcome record, four single-row
 * statistics, to-do and message lists with an update for each, and three latest-activity lists.
 * Every method binds the caller's id as the named parameter userId for the mapped SQL, except
 * selectDefaultUserId, which takes no arguments.
 */
package com.raldavel.crm.mapper;

import com.raldavel.crm.dto.dashboard.DashboardActivityDTO;
import com.raldavel.crm.dto.dashboard.DashboardMessageDTO;
import com.raldavel.crm.dto.dashboard.DashboardStatDTO;
import com.raldavel.crm.dto.dashboard.DashboardTodoDTO;
import com.raldavel.crm.dto.dashboard.UserWelcomeDTO;
import com.garmeria.annotation.DataScope;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface DashboardMapper {
    /**
     * MyBatis returns null for this Long when the statement yields no row, and throws if it yields
     * more than one.
     */
    Long selectDefaultUserId();

    UserWelcomeDTO selectUserWelcome(@Param("userId") Long userId);

    @DataScope(tableAlias = "o", ownerColumn = "owner_user_id")
    DashboardStatDTO selectMonthlyOpportunityStat(@Param("userId") Long userId);

    @DataScope(tableAlias = "o", ownerColumn = "owner_user_id")
    DashboardStatDTO selectPushedOmsProjectsStat(@Param("userId") Long userId);

    @DataScope(tableAlias = "o", ownerColumn = "owner_user_id")
    DashboardStatDTO selectMonthlyWonOpportunityStat(@Param("userId") Long userId);

    @DataScope(tableAlias = "c", ownerColumn = "owner_user_id")
    DashboardStatDTO selectMonthlyChannelStat(@Param("userId") Long userId);

    List<DashboardTodoDTO> selectTodos(@Param("userId") Long userId);

    List<DashboardMessageDTO> selectMessages(@Param("userId") Long userId);

    int markTodoDone(@Param("userId") Long userId, @Param("todoId") Long todoId);

    int markMessageRead(@Param("userId") Long userId, @Param("messageId") Long messageId);

    /**
     * All three activity lists use alias a with owner_user_id in DataScope, while the statistics
     * above use o or c. MyBatis returns an empty list, not null, when nothing matches.
     */
    @DataScope(tableAlias = "a", ownerColumn = "owner_user_id")
    List<DashboardActivityDTO> selectLatestOpportunityActivities(@Param("userId") Long userId);

    @DataScope(tableAlias = "a", ownerColumn = "owner_user_id")
    List<DashboardActivityDTO> selectLatestSalesActivities(@Param("userId") Long userId);

    @DataScope(tableAlias = "a", ownerColumn = "owner_user_id")
    List<DashboardActivityDTO> selectLatestChannelActivities(@Param("userId") Long userId);
}
