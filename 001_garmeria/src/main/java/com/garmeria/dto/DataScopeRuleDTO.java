package com.garmeria.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * Data scope rule loaded from role bindings and evaluated by MyBatis interceptor.
 */
@Data
public class DataScopeRuleDTO implements Serializable {

    /**
     * User whose role bindings this rule was built from; it is also the id used when creator
     * filtering falls back to self.
     */
    private Long userId;

    private Long tenantId;

    /**
     * Any role has scope type ALL.
     */
    private boolean allAccess;

    /**
     * All selected roles are self-only.
     */
    private boolean selfAccess;

    /**
     * Merged org ids for scope types DEPT, DEPT_AND_CHILD and CUSTOM.
     */
    private List<Long> orgIds;

    /**
     * Visible creator ids: the members of those orgs; the user himself for SELF or when there are none.
     */
    private List<Long> creatorUserIds;
}
