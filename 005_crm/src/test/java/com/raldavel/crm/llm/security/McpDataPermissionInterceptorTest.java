/*
 * Checks that rewriteSql adds the visibility predicate to every SELECT in a statement: each branch
 * of a UNION ALL, and the query inside surrounding parentheses, with keywords printed in upper
 * case.
 */
package com.raldavel.crm.llm.security;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class McpDataPermissionInterceptorTest {

    private final McpDataPermissionInterceptor interceptor = new McpDataPermissionInterceptor(null);

    @Test
    void visibilityReachesEveryBranchOfAUnionAndTheInsideOfABracketedSelect() {
        // A branch with no WHERE gets the predicate alone. A branch that has one gets its old
        // condition and the predicate, each wrapped in parentheses and joined by AND.
        assertThat(interceptor.rewriteSql("select c.id from crm_customer c union all select c.id from crm_customer c where c.id > 1",
                "c.owner_user_id in (7)")).isEqualTo("SELECT c.id FROM crm_customer c WHERE c.owner_user_id IN (7) UNION ALL "
                + "SELECT c.id FROM crm_customer c WHERE (c.id > 1) AND (c.owner_user_id IN (7))");
        assertThat(interceptor.rewriteSql("(select c.id from crm_customer c)", "c.owner_user_id in (7)"))
                .isEqualTo("(SELECT c.id FROM crm_customer c WHERE c.owner_user_id IN (7))");
    }
}
