/*
 * Holds the settings of a home dashboard analytics panel together with the cards already computed
 * for it. It is a plain bean with no logic, so every value arrives through its setters.
 */
package com.raldavel.crm.dto.dashboard;

import java.util.List;

/**
 * 首页经营分析面板：面板设置与已计算的卡片。
 */
public class DashboardAnalyticsPanelDTO {
    /**
     * This is a Boolean wrapper, so the flag can be null as well as true or false, and readers
     * must handle all three.
     */
    private Boolean enabled;
    private String title;
    private String subtitle;
    private String emptyStateText;
    private List<DashboardAnalyticsCardDTO> cards;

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

    public List<DashboardAnalyticsCardDTO> getCards() {
        return cards;
    }

    public void setCards(List<DashboardAnalyticsCardDTO> cards) {
        this.cards = cards;
    }
}
