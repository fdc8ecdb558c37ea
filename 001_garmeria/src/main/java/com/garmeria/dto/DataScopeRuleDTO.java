package com.garmeria.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * Data scope rule loaded from role bindings and evaluated by MyBatis interceptor.
 */
@Data
public class DataScopeRuleDTO implements Serializable {

    private Long userId;

    private Long tenantId;

    /**
     * Any role has scope type 1.
     */
    private boolean allAccess;

    /**
     * All selected roles are self-only.
     */
    private boolean selfAccess;

    /**
     * Merged org ids for scope types 2/3/4/5.
     */
    private List<Long> orgIds;

    /**
     * Creator ids for scope type 3 (same-org creators).
     */
    private List<Long> creatorUserIds;
}
