/*
 * Resolves a user's data-scope rule in a source tenant and lists the creator ids it covers. It
 * also checks one record's creator against a scope.
 */
package com.garmeria.service;

import com.garmeria.dto.DataScopeRuleDTO;

import java.util.List;

public interface DataScopeService {

    DataScopeRuleDTO resolveCurrentUserScope(Long sourceTenantId);

    DataScopeRuleDTO resolveUserScope(Long userId, Long sourceTenantId);

    List<Long> resolveCreatorUserIds(Long userId, Long sourceTenantId);

    boolean canAccess(DataScopeRuleDTO scope, Long creatorUserId, Long currentUserId);
}
