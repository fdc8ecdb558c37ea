/*
 * Groups the dashboard analytics module settings with its list of card configurations in one
 * mutable bean. When a validator runs, the enabled flag must be non-null, the title and texts are
 * length-capped, and each card in the list is validated in turn.
 */
package com.raldavel.crm.dto.dashboardanalytics;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.ArrayList;
import java.util.List;

public class DashboardAnalyticsConfigDTO {
    /**
     * No constraint, so validation passes whether or not a tenant id is present.
     */
    private Long tenantId;
    @NotNull(message = "首页经营分析启用状态不能为空")
    private Boolean enabled;
    @Size(max = 100, message = "模块标题长度不能超过100")
    private String title;
    @Size(max = 255, message = "模块副标题长度不能超过255")
    private String subtitle;
    @Size(max = 255, message = "空状态文案长度不能超过255")
    private String emptyStateText;
    @Valid
    private List<DashboardAnalyticsCardConfigDTO> cards = new ArrayList<>();

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getEmptyStateText() {
        return emptyStateText;
    }

    public void setEmptyStateText(String emptyStateText) {
        this.emptyStateText = emptyStateText;
    }

    public List<DashboardAnalyticsCardConfigDTO> getCards() {
        return cards;
    }

    public void setCards(List<DashboardAnalyticsCardConfigDTO> cards) {
        this.cards = cards;
    }
}
