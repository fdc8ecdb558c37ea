/*
 * A MyBatis mapper for a user's profile: an overview row, lists of role names, role codes and
 * organisation names, and three per-user figures, all keyed by userId.
 */
package com.raldavel.crm.mapper;

import com.raldavel.crm.dto.profile.ProfileOverviewDTO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface ProfileMapper {
    ProfileOverviewDTO selectProfileOverview(@Param("userId") Long userId);
    List<String> selectUserRoleNames(@Param("userId") Long userId);
    List<String> selectUserRoleCodes(@Param("userId") Long userId);
    List<String> selectUserOrgNames(@Param("userId") Long userId);
    /**
     * These use wrapper types, so each may return null when its statement yields no row.
     */
    Long selectMonthlyOpportunityCount(@Param("userId") Long userId);
    Long selectMonthlyExpansionCount(@Param("userId") Long userId);
    Integer selectAverageScore(@Param("userId") Long userId);
}
