/*
 * Describes one configurable analytics card as a mutable bean whose Jakarta Bean Validation
 * constraints are checked only when a validator runs on it, for example by cascading from a parent
 * field marked @Valid. The fields pair a query text with the names of the result fields used for
 * value, description, category and colour, plus display settings. Accessors store and return
 * values without transformation.
 */
package com.raldavel.crm.dto.dashboardanalytics;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

public class DashboardAnalyticsCardConfigDTO {
    /**
     * Unconstrained, so it may be null when validated.
     */
    private Long id;
    /**
     * NotBlank rejects null, empty and whitespace-only text, and Size then caps the length at 100
     * as measured by String.length, so a character outside the Basic Multilingual Plane counts as
     * two.
     */
    @NotBlank(message = "卡片编码不能为空")
    @Size(max = 100, message = "卡片编码长度不能超过100")
    private String cardKey;
    /**
     * Optional: Size accepts null, so an absent group name passes, while a 101-character one
     * fails.
     */
    @Size(max = 100, message = "分组名称长度不能超过100")
    private String groupName;
    @NotBlank(message = "卡片标题不能为空")
    @Size(max = 100, message = "卡片标题长度不能超过100")
    private String title;
    @Size(max = 255, message = "卡片副标题长度不能超过255")
    private String subtitle;
    @NotBlank(message = "展示类型不能为空")
    @Size(max = 20, message = "展示类型长度不能超过20")
    private String renderType;
    /**
     * Must contain non-whitespace text but has no Size limit, unlike the field names that follow.
     */
    @NotBlank(message = "查询 SQL 不能为空")
    private String sqlTemplate;
    @NotBlank(message = "数值字段不能为空")
    @Size(max = 100, message = "数值字段长度不能超过100")
    private String valueField;
    @Size(max = 100, message = "说明字段长度不能超过100")
    private String descriptionField;
    @Size(max = 100, message = "分类字段长度不能超过100")
    private String categoryField;
    @Size(max = 100, message = "颜色字段长度不能超过100")
    private String colorField;
    /**
     * Carries no constraint at all, so null and text of any length are accepted here.
     */
    private String displayTextConfig;
    @Size(max = 20, message = "单位长度不能超过20")
    private String unit;
    /**
     * Required like renderType and likewise capped at 20 characters.
     */
    @NotBlank(message = "展示类型不能为空")
    @Size(max = 20, message = "展示类型长度不能超过20")
    private String valueType;
    /**
     * Only the length is checked, so any text of up to 20 characters passes, not a fixed set of
     * directions.
     */
    @Size(max = 20, message = "数据排序方式长度不能超过20")
    private String sortDirection;
    /**
     * No range constraint: null, zero and negative values all pass validation.
     */
    private Integer displayLimit;
    @Size(max = 20, message = "布局方式长度不能超过20")
    private String layoutType;
    /**
     * Boxed Boolean with no constraint, so null is allowed alongside true and false.
     */
    private Boolean fullRow;
    @Size(max = 255, message = "跳转路径长度不能超过255")
    private String linkPath;
    /**
     * Required, but any integer passes, including negatives and values repeated across cards,
     * since no constraint compares cards.
     */
    @NotNull(message = "排序不能为空")
    private Integer sortOrder;
    /**
     * NotNull on a Boolean rejects only null; false is a valid value.
     */
    @NotNull(message = "启用状态不能为空")
    private Boolean enabled;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCardKey() {
        return cardKey;
    }

    public void setCardKey(String cardKey) {
        this.cardKey = cardKey;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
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

    public String getRenderType() {
        return renderType;
    }

    public void setRenderType(String renderType) {
        this.renderType = renderType;
    }

    public String getSqlTemplate() {
        return sqlTemplate;
    }

    public void setSqlTemplate(String sqlTemplate) {
        this.sqlTemplate = sqlTemplate;
    }

    public String getValueField() {
        return valueField;
    }

    public void setValueField(String valueField) {
        this.valueField = valueField;
    }

    public String getDescriptionField() {
        return descriptionField;
    }

    public void setDescriptionField(String descriptionField) {
        this.descriptionField = descriptionField;
    }

    public String getCategoryField() {
        return categoryField;
    }

    public void setCategoryField(String categoryField) {
        this.categoryField = categoryField;
    }

    public String getColorField() {
        return colorField;
    }

    public void setColorField(String colorField) {
        this.colorField = colorField;
    }

    public String getDisplayTextConfig() {
        return displayTextConfig;
    }

    public void setDisplayTextConfig(String displayTextConfig) {
        this.displayTextConfig = displayTextConfig;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getLinkPath() {
        return linkPath;
    }

    public String getLayoutType() {
        return layoutType;
    }

    public void setLayoutType(String layoutType) {
        this.layoutType = layoutType;
    }

    public Boolean getFullRow() {
        return fullRow;
    }

    public void setFullRow(Boolean fullRow) {
        this.fullRow = fullRow;
    }

    public Integer getDisplayLimit() {
        return displayLimit;
    }

    public void setDisplayLimit(Integer displayLimit) {
        this.displayLimit = displayLimit;
    }

    public String getSortDirection() {
        return sortDirection;
    }

    public void setSortDirection(String sortDirection) {
        this.sortDirection = sortDirection;
    }

    public void setLinkPath(String linkPath) {
        this.linkPath = linkPath;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
}
