package com.garmeria.config.mybatis;

import com.garmeria.annotation.DataScope;
import com.garmeria.dto.DataScopeRuleDTO;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class DataScopeInnerInterceptorTest {

    interface ScopedMapper {
        @DataScope(tableAlias = "o", ownerColumn = "owner_user_id")
        void select();
    }

    @Test
    void ownersReachEveryBranchOfAUnionAndTheInsideOfABracketedSelect() throws Exception {
        DataScopeInnerInterceptor interceptor = new DataScopeInnerInterceptor(null, null, null, null, null);
        DataScope annotation = ScopedMapper.class.getMethod("select").getAnnotation(DataScope.class);
        DataScopeRuleDTO rule = new DataScopeRuleDTO();
        rule.setCreatorUserIds(List.of(7L));
        assertThat(interceptor.rewriteSql("select o.id from crm_opportunity o union all select o.id from crm_opportunity o where o.id > 1",
                annotation, rule)).isEqualTo("SELECT o.id FROM crm_opportunity o WHERE o.owner_user_id IN (7) UNION ALL "
                + "SELECT o.id FROM crm_opportunity o WHERE (o.id > 1) AND (o.owner_user_id IN (7))");
        assertThat(interceptor.rewriteSql("(select o.id from crm_opportunity o)", annotation, rule))
                .isEqualTo("(SELECT o.id FROM crm_opportunity o WHERE o.owner_user_id IN (7))");
    }
}
