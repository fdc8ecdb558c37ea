/*
 * Stores and serves a per-tenant home-page analytics panel whose cards each run an
 * administrator-written SQL SELECT template. Saving puts every card through normalization and SQL
 * checks, then upserts the panel row and replaces all of the tenant's card rows in one
 * transaction. Reading loads the config, and for each enabled card binds a fixed set of named date
 * and identity parameters and expands DATA_SCOPE macros into EXISTS clauses derived from the
 * user's roles. It then runs the query and turns the rows into one metric value or into chart
 * points that are merged with category options, sorted and limited. Permission checks and tenant
 * resolution gate the admin paths, while the dashboard paths use the current tenant context.
 */
package com.raldavel.crm.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.raldavel.crm.common.BusinessException;
import com.raldavel.crm.common.UnauthorizedException;
import com.raldavel.crm.dto.dashboard.DashboardAnalyticsCardDTO;
import com.raldavel.crm.dto.dashboard.DashboardAnalyticsChartPointDTO;
import com.raldavel.crm.dto.dashboard.DashboardAnalyticsPanelDTO;
import com.raldavel.crm.dto.dashboardanalytics.DashboardAnalyticsCardConfigDTO;
import com.raldavel.crm.dto.dashboardanalytics.DashboardAnalyticsConfigDTO;
import com.garmeria.security.PermissionService;
import com.garmeria.security.SpringSecurityTenantProvider;
import com.garmeria.security.SpringSecurityUserProvider;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Holds only final injected collaborators and static constants, so every request works on local
 * variables and records and one instance can serve concurrent calls.
 */
@Service
public class DashboardAnalyticsConfigService {

    private static final Logger log = LoggerFactory.getLogger(DashboardAnalyticsConfigService.class);
    /**
     * One shared mapper parses each card's display-text JSON; it is only used through readTree and
     * is never reconfigured after creation.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Permission codes for the administrative entry points: view guards getConfig, update guards
     * saveConfig, and preview guards both preview methods. The two dashboard methods check none of
     * them and work with the tenant and user they are given.
     */
    private static final String VIEW_PERM = "dashboard_analytics_config:view";
    private static final String UPDATE_PERM = "dashboard_analytics_config:update";
    private static final String PREVIEW_PERM = "dashboard_analytics_config:preview";

    /**
     * Value types accepted by normalizeValueType; "text" is allowed only on metric cards, because
     * normalizeCards rejects it for every chart render type.
     */
    private static final Set<String> ALLOWED_VALUE_TYPES = Set.of("number", "amount", "percent", "text");
    /**
     * "metric" produces one formatted value from the first row; every other type produces chart
     * points. Stored rows whose render type is outside this set are filtered out when cards load,
     * so they do not fail the whole panel.
     */
    private static final Set<String> ALLOWED_RENDER_TYPES = Set.of("metric", "line", "bar", "pie", "ring", "funnel");
    /**
     * "sql" keeps the row order the query returned; "asc" and "desc" make sortVisualizationData
     * reorder points by numeric value.
     */
    private static final Set<String> ALLOWED_SORT_DIRECTIONS = Set.of("sql", "asc", "desc");
    /**
     * Layout types are only validated and passed through to the card DTO; no logic in this class
     * branches on them.
     */
    private static final Set<String> ALLOWED_LAYOUT_TYPES = Set.of("vertical", "horizontal");
    /**
     * Exactly the names that buildSqlParams binds. validateSqlParams rejects any other :name in a
     * template at save time, so every placeholder in a saved template has a value when it runs.
     * The dataScopeOrgIds parameters added by macro expansion are not listed because macros are
     * removed before that check.
     */
    private static final Set<String> ALLOWED_SQL_PARAMS = Set.of(
            "tenantId",
            "currentUserId",
            "dimension",
            "today",
            "yesterday",
            "monthStart",
            "monthEnd",
            "nextMonthStart",
            "weekStart",
            "weekEnd",
            "quarterStart",
            "quarterEnd",
            "nextQuarterStart",
            "yearStart",
            "yearEnd",
            "nextYearStart",
            "periodStart",
            "periodEnd",
            "now"
    );
    /**
     * A colon counts as a parameter only when it is not preceded by another colon and is followed
     * by a letter, so PostgreSQL casts are skipped: in "created_at::date >= :monthStart" only
     * "monthStart" is found. Digits after a colon, as in a time literal, are ignored too.
     */
    private static final Pattern NAMED_PARAM_PATTERN = Pattern.compile("(?<!:):([A-Za-z][A-Za-z0-9_]*)");
    /**
     * Matches {{DATA_SCOPE:owner}} with optional spaces inside the braces and around the colon;
     * group 1 is the owner expression, an identifier that may be qualified with dots such as
     * c.owner_id and cannot start with a digit or dot.
     */
    private static final Pattern DATA_SCOPE_MACRO_PATTERN = Pattern.compile("\\{\\{\\s*DATA_SCOPE\\s*:\\s*([A-Za-z_][A-Za-z0-9_\\.]*)\\s*\\}\\}");
    /**
     * Whole-word, case-insensitive keyword ban applied to the trimmed template. Underscore counts
     * as a word character, so columns such as updated_at or created_by do not match update or
     * create; "into" rules out SELECT ... INTO.
     */
    private static final Pattern FORBIDDEN_SQL_PATTERN = Pattern.compile(
            "\\b(insert|update|delete|drop|alter|truncate|grant|revoke|create|comment|copy|call|do|into)\\b",
            Pattern.CASE_INSENSITIVE
    );
    /**
     * The two built-in category labels with fixed colors; deriveBuiltinCategoryOptions returns
     * them when every chart label is one of the two, and their list order becomes the order of the
     * merged points.
     */
    private static final List<CategoryOption> SIGN_CATEGORY_OPTIONS = List.of(
            new CategoryOption("未签约", "#2563eb", null),
            new CategoryOption("已签约", "#14b8a6", null)
    );

    /**
     * Positional-parameter template used for the configuration tables and for the role and
     * organisation lookups.
     */
    private final JdbcTemplate jdbcTemplate;
    /**
     * Named-parameter template used to run card templates, whose placeholders are names, and for
     * the IN-list lookup of custom-scope organisations.
     */
    private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    private final PermissionService permissionService;
    private final SpringSecurityTenantProvider tenantProvider;
    private final SpringSecurityUserProvider userProvider;

    public DashboardAnalyticsConfigService(
            JdbcTemplate jdbcTemplate,
            NamedParameterJdbcTemplate namedParameterJdbcTemplate,
            PermissionService permissionService,
            SpringSecurityTenantProvider tenantProvider,
            SpringSecurityUserProvider userProvider
    ) {
        this.jdbcTemplate = jdbcTemplate;
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
        this.permissionService = permissionService;
        this.tenantProvider = tenantProvider;
        this.userProvider = userProvider;
    }

    /**
     * A null or non-positive tenant id means the current tenant. When no panel row exists the
     * defaults come back, but any stored card rows are still attached.
     */
    public DashboardAnalyticsConfigDTO getConfig(Long tenantId) {
        requirePermission(VIEW_PERM, "无权查看首页经营分析配置");
        return loadConfig(resolveTenantId(tenantId));
    }

    /**
     * The upsert, the delete and every insert share one transaction, so a failing insert rolls
     * back the whole save. All validation happens in normalizeConfig before the first write, so a
     * rejected card leaves the stored configuration untouched.
     */
    @Transactional
    public boolean saveConfig(DashboardAnalyticsConfigDTO payload) {
        requirePermission(UPDATE_PERM, "无权修改首页经营分析配置");
        // A null payload is accepted: the tenant comes from the context and normalizeConfig yields
        // a disabled panel with no cards, which the writes below store, clearing every card of the
        // tenant.
        Long tenantId = resolveTenantId(payload == null ? null : payload.getTenantId());
        DashboardAnalyticsConfigDTO normalized = normalizeConfig(payload, tenantId);

        // In PostgreSQL, ON CONFLICT (tenant_id) needs a unique index or constraint on tenant_id.
        // On update only the four editable columns and updated_at change, so created_at keeps the
        // time of the first save.
        jdbcTemplate.update("""
                        insert into dashboard_analytics_panel_config (
                          tenant_id,
                          enabled,
                          title,
                          subtitle,
                          empty_state_text,
                          created_at,
                          updated_at
                        ) values (?, ?, ?, ?, ?, now(), now())
                        on conflict (tenant_id) do update
                        set enabled = excluded.enabled,
                            title = excluded.title,
                            subtitle = excluded.subtitle,
                            empty_state_text = excluded.empty_state_text,
                            updated_at = now()
                        """,
                tenantId,
                normalized.getEnabled(),
                normalized.getTitle(),
                normalized.getSubtitle(),
                normalized.getEmptyStateText());

        // Cards are replaced wholesale, so any card missing from the payload is deleted. The
        // insert does not set id, so card ids sent in the payload are not carried over.
        jdbcTemplate.update("delete from dashboard_analytics_card_config where tenant_id = ?", tenantId);
        // Cards are inserted in payload order with their already defaulted sort_order; display
        // order comes from sort_order and id when cards are read, not from insertion order.
        for (DashboardAnalyticsCardConfigDTO card : normalized.getCards()) {
            jdbcTemplate.update("""
                            insert into dashboard_analytics_card_config (
                              tenant_id,
                              card_key,
                              group_name,
                              title,
                              subtitle,
                              render_type,
                              sql_template,
                              value_field,
                              description_field,
                              category_field,
                              color_field,
                              display_text_config,
                              unit,
                              value_type,
                              sort_direction,
                              display_limit,
                              layout_type,
                              full_row,
                              link_path,
                              sort_order,
                              enabled,
                              created_at,
                              updated_at
                            ) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, now(), now())
                            """,
                    tenantId,
                    card.getCardKey(),
                    emptyToNull(card.getGroupName()),
                    card.getTitle(),
                    card.getSubtitle(),
                    card.getRenderType(),
                    card.getSqlTemplate(),
                    card.getValueField(),
                    emptyToNull(card.getDescriptionField()),
                    emptyToNull(card.getCategoryField()),
                    emptyToNull(card.getColorField()),
                    emptyToNull(card.getDisplayTextConfig()),
                    emptyToNull(card.getUnit()),
                    card.getValueType(),
                    card.getSortDirection(),
                    normalizeDisplayLimit(card.getDisplayLimit()),
                    card.getLayoutType(),
                    Boolean.TRUE.equals(card.getFullRow()),
                    emptyToNull(card.getLinkPath()),
                    card.getSortOrder(),
                    card.getEnabled());
        }
        // The result carries no information; failures surface only as exceptions, and those
        // unchecked exceptions also roll back the transaction.
        return true;
    }

    /**
     * Builds the same panel as the dashboard but with includeErrors, so a card whose query fails
     * appears with its error message instead of disappearing. A valid user id is required because
     * :currentUserId and the data-scope clauses depend on it.
     */
    public DashboardAnalyticsPanelDTO preview(Long tenantId) {
        requirePermission(PREVIEW_PERM, "无权预览首页经营分析配置");
        Long resolvedTenantId = resolveTenantId(tenantId);
        Long currentUserId = userProvider.getCurrentUserId();
        if (currentUserId == null || currentUserId <= 0L) {
            throw new UnauthorizedException("登录已失效，请重新登录");
        }
        return buildPanel(resolvedTenantId, currentUserId, true);
    }

    /**
     * No permission check and no exception here: a missing tenant or user yields the fixed
     * disabled panel, so the home page still gets a header with no cards.
     */
    public DashboardAnalyticsPanelDTO getDashboardPanel(Long currentUserId) {
        Long tenantId = tenantProvider.getCurrentTenantId();
        if (tenantId == null || tenantId <= 0L || currentUserId == null || currentUserId <= 0L) {
            return disabledPanel();
        }
        return buildPanel(tenantId, currentUserId, false);
    }

    /**
     * Previews one card by key, disabled ones included, with an optional dimension; the full,
     * unlimited result is returned unless that run throws.
     */
    public DashboardAnalyticsCardDTO previewCard(Long tenantId, String cardKey, String dimension) {
        requirePermission(PREVIEW_PERM, "无权预览首页经营分析配置");
        Long resolvedTenantId = resolveTenantId(tenantId);
        Long currentUserId = userProvider.getCurrentUserId();
        if (currentUserId == null || currentUserId <= 0L) {
            throw new UnauthorizedException("登录已失效，请重新登录");
        }
        DashboardAnalyticsCardConfigDTO cardConfig = findCardConfig(resolvedTenantId, cardKey, true);
        return executeCardWithDetailFallback(resolvedTenantId, currentUserId, cardConfig, dimension);
    }

    /**
     * Unlike getDashboardPanel, a missing tenant or user is an error here rather than an empty
     * result.
     */
    public DashboardAnalyticsCardDTO getDashboardCardDetail(Long currentUserId, String cardKey, String dimension) {
        Long tenantId = tenantProvider.getCurrentTenantId();
        if (tenantId == null || tenantId <= 0L || currentUserId == null || currentUserId <= 0L) {
            throw new BusinessException("未找到当前租户或登录用户");
        }
        DashboardAnalyticsCardConfigDTO cardConfig = findCardConfig(tenantId, cardKey, false);
        if (!Boolean.TRUE.equals(cardConfig.getEnabled())) {
            throw new BusinessException("卡片未启用或不存在");
        }
        return executeCardWithDetailFallback(tenantId, currentUserId, cardConfig, dimension);
    }

    // Tries the unlimited detail first and falls back to the display-limited result on failure.
    private DashboardAnalyticsCardDTO executeCardWithDetailFallback(Long tenantId, Long currentUserId, DashboardAnalyticsCardConfigDTO cardConfig, String dimension) {
        // The retry runs the same template with the same parameters and differs only in trimming
        // points afterwards; if it throws as well, that exception reaches the caller.
        try {
            return executeCard(tenantId, currentUserId, cardConfig, false, dimension);
        } catch (Exception exception) {
            log.warn("Failed to load full dashboard analytics detail for card {} in tenant {}, fallback to limited data",
                    cardConfig.getCardKey(),
                    tenantId,
                    exception);
            return executeCard(tenantId, currentUserId, cardConfig, true, dimension);
        }
    }

    /**
     * Builds the panel header from the stored or default config, then runs one query per enabled
     * card. Each card runs in its own try block, so one failing template does not stop the others.
     */
    private DashboardAnalyticsPanelDTO buildPanel(Long tenantId, Long currentUserId, boolean includeErrors) {
        DashboardAnalyticsConfigDTO config = loadConfig(tenantId);
        DashboardAnalyticsPanelDTO panel = new DashboardAnalyticsPanelDTO();
        panel.setEnabled(config.getEnabled());
        panel.setTitle(config.getTitle());
        panel.setSubtitle(config.getSubtitle());
        panel.setEmptyStateText(config.getEmptyStateText());

        // A disabled panel returns its texts with an empty card list and runs no card queries.
        if (!Boolean.TRUE.equals(config.getEnabled())) {
            panel.setCards(List.of());
            return panel;
        }

        List<DashboardAnalyticsCardDTO> cards = new ArrayList<>();
        for (DashboardAnalyticsCardConfigDTO cardConfig : config.getCards()) {
            // loadConfig has already filtered unsupported render types; this check applies that
            // filter again, together with the enabled flag, before any SQL runs.
            if (!Boolean.TRUE.equals(cardConfig.getEnabled()) || !isSupportedStoredCard(cardConfig)) {
                continue;
            }
            try {
                // The dashboard always applies display limits and passes no dimension, so the
                // dimension comes from the card's configured default or its first option.
                cards.add(executeCard(tenantId, currentUserId, cardConfig, true, null));
            } catch (Exception exception) {
                log.warn("Failed to execute dashboard analytics card {} for tenant {}", cardConfig.getCardKey(), tenantId, exception);
                // On the user dashboard a failed card is dropped after logging; in preview a
                // placeholder card carries the exception message, a zero value, the failure text
                // and no chart data.
                if (!includeErrors) {
                    continue;
                }
                DashboardAnalyticsCardDTO failed = new DashboardAnalyticsCardDTO();
                failed.setId(cardConfig.getId());
                failed.setCardKey(cardConfig.getCardKey());
                failed.setTitle(cardConfig.getTitle());
                failed.setSubtitle(cardConfig.getSubtitle());
                failed.setRenderType(cardConfig.getRenderType());
                failed.setValue("0");
                failed.setValueText("查询失败");
                failed.setValueType(cardConfig.getValueType());
                failed.setUnit(cardConfig.getUnit());
                failed.setDisplayTextConfig(cardConfig.getDisplayTextConfig());
                failed.setLinkPath(cardConfig.getLinkPath());
                failed.setLayoutType(cardConfig.getLayoutType());
                failed.setFullRow(cardConfig.getFullRow());
                failed.setSortOrder(cardConfig.getSortOrder());
                failed.setErrorMessage(exception.getMessage());
                failed.setHasMore(false);
                failed.setTotalCount(0);
                failed.setChartData(List.of());
                cards.add(failed);
            }
        }

        // Loaded cards are already in sort_order and id order; sorting the built DTOs by the same
        // keys keeps that order, places any null key last, and keeps placeholder cards at their
        // configured position.
        cards.sort(Comparator.comparing(DashboardAnalyticsCardDTO::getSortOrder, Comparator.nullsLast(Integer::compareTo))
                .thenComparing(DashboardAnalyticsCardDTO::getId, Comparator.nullsLast(Long::compareTo)));
        panel.setCards(cards);
        return panel;
    }

    /**
     * Runs one card: it picks the dimension, binds parameters and expands macros, runs the
     * template, then fills either a single metric value or chart points. Config fields are copied
     * onto the DTO before the branch, so both shapes carry the same metadata.
     */
    private DashboardAnalyticsCardDTO executeCard(
            Long tenantId,
            Long currentUserId,
            DashboardAnalyticsCardConfigDTO config,
            boolean applyDisplayLimit,
            String requestedDimension
    ) {
        String activeDimension = resolveActiveDimension(config, requestedDimension);
        ExecutableSql executableSql = prepareExecutableSql(config.getSqlTemplate(), tenantId, currentUserId, activeDimension);
        List<Map<String, Object>> rows = namedParameterJdbcTemplate.queryForList(executableSql.sql(), executableSql.params());
        // A metric reads only the first row; an empty result becomes an empty map, which readValue
        // treats as no value, so formatValue prints "0" with the unit, or "-" for text.
        Map<String, Object> row = rows.isEmpty() ? Map.of() : rows.get(0);

        // The stored render type is lower-cased and validated again, so a mixed-case stored type
        // still selects the right branch.
        String renderType = normalizeRenderType(config.getRenderType());
        DashboardAnalyticsCardDTO dto = new DashboardAnalyticsCardDTO();
        dto.setId(config.getId());
        dto.setCardKey(config.getCardKey());
        dto.setGroupName(config.getGroupName());
        dto.setTitle(config.getTitle());
        dto.setSubtitle(config.getSubtitle());
        dto.setRenderType(renderType);
        dto.setValueType(config.getValueType());
        dto.setUnit(config.getUnit());
        dto.setDisplayTextConfig(config.getDisplayTextConfig());
        dto.setLinkPath(config.getLinkPath());
        dto.setLayoutType(config.getLayoutType());
        dto.setFullRow(config.getFullRow());
        dto.setSortOrder(config.getSortOrder());

        if ("metric".equals(renderType)) {
            // Value and description fall back to columns named "value" and "description" when the
            // configured column names are not present in the row.
            Object valueObject = readValue(row, config.getValueField(), "value");
            Object descriptionObject = readValue(row, config.getDescriptionField(), "description");
            dto.setDescription(toDisplayString(descriptionObject));
            dto.setValue(toDisplayString(valueObject));
            dto.setValueText(formatValue(valueObject, config.getValueType(), config.getUnit()));
            dto.setHasMore(false);
            // totalCount is 1 when the query returned any row and 0 otherwise, however many rows
            // came back.
            dto.setTotalCount(rows.isEmpty() ? 0 : 1);
            dto.setChartData(List.of());
            return dto;
        }

        // Chart cards set the scalar fields to empty strings rather than leaving them null.
        dto.setDescription("");
        dto.setValue("");
        dto.setValueText("");
        VisualizationDataResult visualization = buildVisualizationData(rows, config, renderType, applyDisplayLimit);
        dto.setHasMore(visualization.hasMore());
        dto.setTotalCount(visualization.totalCount());
        dto.setChartData(visualization.points());
        return dto;
    }

    /**
     * Parameters are built first because applyDataScopeMacros adds one org-list parameter per
     * macro to the same source; the returned SQL and parameters must be executed together.
     */
    private ExecutableSql prepareExecutableSql(String sqlTemplate, Long tenantId, Long currentUserId, String dimension) {
        MapSqlParameterSource params = buildSqlParams(tenantId, currentUserId, dimension);
        String executableSql = applyDataScopeMacros(sqlTemplate, tenantId, currentUserId, params);
        return new ExecutableSql(executableSql, params);
    }

    /**
     * The panel row is optional; without it defaultConfig supplies a disabled panel, but stored
     * cards are loaded either way, so the configuration view still lists them.
     */
    private DashboardAnalyticsConfigDTO loadConfig(Long tenantId) {
        DashboardAnalyticsConfigDTO dto = jdbcTemplate.query("""
                        select tenant_id, enabled, title, subtitle, empty_state_text
                        from dashboard_analytics_panel_config
                        where tenant_id = ?
                        limit 1
                        """,
                rs -> rs.next() ? mapPanel(rs) : null,
                tenantId);
        if (dto == null) {
            dto = defaultConfig(tenantId);
        }
        dto.setCards(loadCards(tenantId));
        return dto;
    }

    /**
     * JDBC getBoolean returns false for SQL NULL, so a panel row whose enabled column is null
     * reads as disabled.
     */
    private DashboardAnalyticsConfigDTO mapPanel(ResultSet rs) throws SQLException {
        DashboardAnalyticsConfigDTO dto = new DashboardAnalyticsConfigDTO();
        dto.setTenantId(rs.getLong("tenant_id"));
        dto.setEnabled(rs.getBoolean("enabled"));
        dto.setTitle(rs.getString("title"));
        dto.setSubtitle(rs.getString("subtitle"));
        dto.setEmptyStateText(rs.getString("empty_state_text"));
        return dto;
    }

    /**
     * Rows are ordered by sort_order, then id. Rows with a blank or unknown render type are
     * dropped here, so one bad stored row cannot break the panel. The returned list is mutable.
     */
    private List<DashboardAnalyticsCardConfigDTO> loadCards(Long tenantId) {
        List<DashboardAnalyticsCardConfigDTO> cards = jdbcTemplate.query("""
                        select
                          id,
                          card_key,
                          group_name,
                          title,
                          subtitle,
                          render_type,
                          sql_template,
                          value_field,
                          description_field,
                          category_field,
                          color_field,
                          display_text_config,
                          unit,
                          value_type,
                          sort_direction,
                          display_limit,
                          layout_type,
                          full_row,
                          link_path,
                          sort_order,
                          enabled
                        from dashboard_analytics_card_config
                        where tenant_id = ?
                        order by sort_order asc, id asc
                        """,
                cardConfigRowMapper(),
                tenantId);
        return cards.stream()
                .filter(this::isSupportedStoredCard)
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * The key is trimmed and matched exactly. A missing row, an unsupported render type and,
     * unless includeDisabled is set, a disabled card all produce the same not-found error.
     */
    private DashboardAnalyticsCardConfigDTO findCardConfig(Long tenantId, String cardKey, boolean includeDisabled) {
        String normalizedCardKey = defaultIfBlank(cardKey, null);
        if (!StringUtils.hasText(normalizedCardKey)) {
            throw new BusinessException("卡片编码不能为空");
        }

        List<DashboardAnalyticsCardConfigDTO> cards = jdbcTemplate.query("""
                        select
                          id,
                          card_key,
                          group_name,
                          title,
                          subtitle,
                          render_type,
                          sql_template,
                          value_field,
                          description_field,
                          category_field,
                          color_field,
                          display_text_config,
                          unit,
                          value_type,
                          sort_direction,
                          display_limit,
                          layout_type,
                          full_row,
                          link_path,
                          sort_order,
                          enabled
                        from dashboard_analytics_card_config
                        where tenant_id = ?
                          and card_key = ?
                        limit 1
                        """,
                cardConfigRowMapper(),
                tenantId,
                normalizedCardKey.trim());
        DashboardAnalyticsCardConfigDTO card = cards.isEmpty() ? null : cards.get(0);
        if (card == null || !isSupportedStoredCard(card) || (!includeDisabled && !Boolean.TRUE.equals(card.getEnabled()))) {
            throw new BusinessException("未找到经营分析卡片：" + normalizedCardKey);
        }
        return card;
    }

    /**
     * display_limit is read with getObject so SQL NULL stays null instead of becoming 0; the cast
     * expects the driver to return an Integer for that column. full_row and enabled read NULL as
     * false, and sort_order reads NULL as 0.
     */
    private RowMapper<DashboardAnalyticsCardConfigDTO> cardConfigRowMapper() {
        return (rs, rowNum) -> {
            DashboardAnalyticsCardConfigDTO dto = new DashboardAnalyticsCardConfigDTO();
            dto.setId(rs.getLong("id"));
            dto.setCardKey(rs.getString("card_key"));
            dto.setGroupName(rs.getString("group_name"));
            dto.setTitle(rs.getString("title"));
            dto.setSubtitle(rs.getString("subtitle"));
            dto.setRenderType(rs.getString("render_type"));
            dto.setSqlTemplate(rs.getString("sql_template"));
            dto.setValueField(rs.getString("value_field"));
            dto.setDescriptionField(rs.getString("description_field"));
            dto.setCategoryField(rs.getString("category_field"));
            dto.setColorField(rs.getString("color_field"));
            dto.setDisplayTextConfig(rs.getString("display_text_config"));
            dto.setUnit(rs.getString("unit"));
            dto.setValueType(rs.getString("value_type"));
            dto.setSortDirection(rs.getString("sort_direction"));
            dto.setDisplayLimit((Integer) rs.getObject("display_limit"));
            dto.setLayoutType(rs.getString("layout_type"));
            dto.setFullRow(rs.getBoolean("full_row"));
            dto.setLinkPath(rs.getString("link_path"));
            dto.setSortOrder(rs.getInt("sort_order"));
            dto.setEnabled(rs.getBoolean("enabled"));
            return dto;
        };
    }

    /**
     * Builds a fresh DTO rather than editing the payload. The panel is enabled only when the
     * payload says true explicitly; a blank title or subtitle becomes an empty string, and a blank
     * empty-state text gets the fixed default.
     */
    private DashboardAnalyticsConfigDTO normalizeConfig(DashboardAnalyticsConfigDTO payload, Long tenantId) {
        DashboardAnalyticsConfigDTO normalized = new DashboardAnalyticsConfigDTO();
        normalized.setTenantId(tenantId);
        normalized.setEnabled(payload != null && Boolean.TRUE.equals(payload.getEnabled()));
        normalized.setTitle(defaultIfBlank(payload == null ? null : payload.getTitle(), ""));
        normalized.setSubtitle(defaultIfBlank(payload == null ? null : payload.getSubtitle(), ""));
        normalized.setEmptyStateText(defaultIfBlank(payload == null ? null : payload.getEmptyStateText(), "暂无可展示的经营分析卡片"));
        normalized.setCards(normalizeCards(payload == null ? null : payload.getCards()));
        return normalized;
    }

    /**
     * Null entries are skipped. Every other card needs a non-blank, unique trimmed key and must
     * pass all checks, and the first failure aborts the whole save. Sort order defaults to the
     * count of cards kept so far: cards A (no order), null, B (order 10), C (no order) get 0, 10
     * and 2.
     */
    private List<DashboardAnalyticsCardConfigDTO> normalizeCards(List<DashboardAnalyticsCardConfigDTO> cards) {
        List<DashboardAnalyticsCardConfigDTO> normalized = new ArrayList<>();
        if (cards == null) {
            return normalized;
        }
        Set<String> cardKeys = new LinkedHashSet<>();
        int index = 0;
        for (DashboardAnalyticsCardConfigDTO card : cards) {
            if (card == null) {
                continue;
            }
            String cardKey = defaultIfBlank(card.getCardKey(), null);
            if (!StringUtils.hasText(cardKey)) {
                throw new BusinessException("卡片编码不能为空");
            }
            cardKey = cardKey.trim();
            // Uniqueness is checked after trimming and is case-sensitive, so " a " duplicates "a"
            // but "A" does not.
            if (!cardKeys.add(cardKey)) {
                throw new BusinessException("卡片编码不能重复：" + cardKey);
            }
            String sqlTemplate = normalizeSqlTemplate(card.getSqlTemplate(), cardKey);
            String renderType = normalizeRenderType(card.getRenderType());
            String valueType = normalizeValueType(card.getValueType());
            String sortDirection = normalizeSortDirection(card.getSortDirection());
            String layoutType = normalizeLayoutType(card.getLayoutType());
            // A chart card is rejected when its value type is text; only metric cards may show raw
            // text values.
            if (!"metric".equals(renderType) && "text".equals(valueType)) {
                throw new BusinessException("图表卡片不支持文本展示类型：" + cardKey);
            }
            DashboardAnalyticsCardConfigDTO item = new DashboardAnalyticsCardConfigDTO();
            item.setId(card.getId());
            item.setCardKey(cardKey);
            item.setGroupName(trimToNull(card.getGroupName()));
            // Defaults: the title falls back to the card key, the value column to "value", and
            // chart cards read categories from "label"; metric cards store no category field.
            item.setTitle(defaultIfBlank(card.getTitle(), cardKey));
            item.setSubtitle(trimToNull(card.getSubtitle()));
            item.setRenderType(renderType);
            item.setSqlTemplate(sqlTemplate);
            item.setValueField(defaultIfBlank(card.getValueField(), "value"));
            item.setDescriptionField(trimToNull(card.getDescriptionField()));
            item.setCategoryField("metric".equals(renderType) ? null : defaultIfBlank(card.getCategoryField(), "label"));
            item.setColorField(trimToNull(card.getColorField()));
            item.setDisplayTextConfig(trimToNull(card.getDisplayTextConfig()));
            item.setUnit(trimToNull(card.getUnit()));
            item.setValueType(valueType);
            item.setSortDirection(sortDirection);
            item.setDisplayLimit(normalizeDisplayLimit(card.getDisplayLimit()));
            item.setLayoutType(layoutType);
            item.setFullRow(Boolean.TRUE.equals(card.getFullRow()));
            item.setLinkPath(trimToNull(card.getLinkPath()));
            item.setSortOrder(card.getSortOrder() == null ? index : card.getSortOrder());
            // A card with no enabled flag is enabled by default, unlike the panel, which needs an
            // explicit true.
            item.setEnabled(card.getEnabled() == null || Boolean.TRUE.equals(card.getEnabled()));
            normalized.add(item);
            index++;
        }
        return normalized;
    }

    /**
     * Used when a tenant has no panel row; the panel starts disabled, so the dashboard shows no
     * cards until a save stores enabled as true.
     */
    private DashboardAnalyticsConfigDTO defaultConfig(Long tenantId) {
        DashboardAnalyticsConfigDTO dto = new DashboardAnalyticsConfigDTO();
        dto.setTenantId(tenantId);
        dto.setEnabled(false);
        dto.setTitle("经营分析");
        dto.setSubtitle("支持后台配置首页经营分析卡片与 SQL 取数逻辑");
        dto.setEmptyStateText("暂无可展示的经营分析卡片");
        dto.setCards(List.of());
        return dto;
    }

    /**
     * Carries the same header texts as defaultConfig and is returned whenever the tenant or user
     * context is missing.
     */
    private DashboardAnalyticsPanelDTO disabledPanel() {
        DashboardAnalyticsPanelDTO panel = new DashboardAnalyticsPanelDTO();
        panel.setEnabled(false);
        panel.setTitle("经营分析");
        panel.setSubtitle("支持后台配置首页经营分析卡片与 SQL 取数逻辑");
        panel.setEmptyStateText("暂无可展示的经营分析卡片");
        panel.setCards(List.of());
        return panel;
    }

    /**
     * Checks run in a fixed order on the trimmed text: non-blank, starts with select or with
     * (case-insensitive), no semicolon, no block-comment markers, valid macros, no forbidden
     * keyword, then only known parameters. For example "select count(*) as value from customer c
     * where {{DATA_SCOPE:c.owner_id}} and c.created_at >= :monthStart" passes every step. The
     * trimmed text is what gets stored.
     */
    private String normalizeSqlTemplate(String sqlTemplate, String cardKey) {
        String normalized = defaultIfBlank(sqlTemplate, null);
        if (!StringUtils.hasText(normalized)) {
            throw new BusinessException("卡片 " + cardKey + " 的 SQL 不能为空");
        }
        normalized = normalized.trim();
        String lowerCaseSql = normalized.toLowerCase(Locale.ROOT);
        if (!(lowerCaseSql.startsWith("select") || lowerCaseSql.startsWith("with"))) {
            throw new BusinessException("卡片 " + cardKey + " 仅支持 SELECT / WITH 查询");
        }
        if (normalized.contains(";")) {
            throw new BusinessException("卡片 " + cardKey + " 的 SQL 不允许包含分号");
        }
        if (normalized.contains("/*") || normalized.contains("*/")) {
            throw new BusinessException("卡片 " + cardKey + " 的 SQL 不允许包含块注释");
        }
        validateDataScopeMacros(normalized, cardKey);
        Matcher forbiddenMatcher = FORBIDDEN_SQL_PATTERN.matcher(normalized);
        if (forbiddenMatcher.find()) {
            throw new BusinessException("卡片 " + cardKey + " 的 SQL 包含不允许的关键字：" + forbiddenMatcher.group(1));
        }
        validateSqlParams(normalized, cardKey);
        return normalized;
    }

    /**
     * Each macro's owner expression must be an identifier, optionally qualified with dots such as
     * c.owner_id; it is pasted verbatim into the generated EXISTS clause later.
     */
    private void validateDataScopeMacros(String sqlTemplate, String cardKey) {
        Matcher matcher = DATA_SCOPE_MACRO_PATTERN.matcher(sqlTemplate);
        while (matcher.find()) {
            String ownerExpression = matcher.group(1);
            if (!StringUtils.hasText(ownerExpression) || !ownerExpression.matches("[A-Za-z_][A-Za-z0-9_\\.]*")) {
                throw new BusinessException("卡片 " + cardKey + " 的 DATA_SCOPE 宏字段不合法：" + ownerExpression);
            }
        }
    }

    /**
     * A blank type defaults to metric, matching ignores case, and the lower-cased value is
     * returned. Unknown types throw, which on the save path rejects the whole payload.
     */
    private String normalizeRenderType(String renderType) {
        String normalized = defaultIfBlank(renderType, "metric").toLowerCase(Locale.ROOT);
        if (!ALLOWED_RENDER_TYPES.contains(normalized)) {
            throw new BusinessException("不支持的图表类型：" + renderType);
        }
        return normalized;
    }

    /**
     * Read-side check that never throws. Unlike normalizeRenderType it does not default a blank
     * type to metric, so a stored card with a null render type is hidden rather than shown as a
     * metric.
     */
    private boolean isSupportedStoredRenderType(String renderType) {
        String normalized = defaultIfBlank(renderType, "").toLowerCase(Locale.ROOT);
        return ALLOWED_RENDER_TYPES.contains(normalized);
    }

    private boolean isSupportedStoredCard(DashboardAnalyticsCardConfigDTO cardConfig) {
        return cardConfig != null && isSupportedStoredRenderType(cardConfig.getRenderType());
    }

    /**
     * Macros are replaced with the literal true before scanning, because
     * "{{DATA_SCOPE:c.owner_id}}" would otherwise yield a parameter named c. Each name is
     * collected once, then every one must be in ALLOWED_SQL_PARAMS.
     */
    private void validateSqlParams(String sqlTemplate, String cardKey) {
        String sqlWithoutDataScopeMacros = DATA_SCOPE_MACRO_PATTERN.matcher(sqlTemplate).replaceAll("true");
        Matcher matcher = NAMED_PARAM_PATTERN.matcher(sqlWithoutDataScopeMacros);
        Set<String> actualParams = new LinkedHashSet<>();
        while (matcher.find()) {
            actualParams.add(matcher.group(1));
        }
        for (String actualParam : actualParams) {
            if (!ALLOWED_SQL_PARAMS.contains(actualParam)) {
                throw new BusinessException("卡片 " + cardKey + " 使用了不支持的参数：" + actualParam);
            }
        }
    }

    // Replaces each {{DATA_SCOPE:column}} macro with an EXISTS clause restricting rows to the user's data scope.
    private String applyDataScopeMacros(String sqlTemplate, Long tenantId, Long currentUserId, MapSqlParameterSource params) {
        // The role lookup runs only when the template contains at least one macro; a template
        // without macros is returned unchanged.
        Matcher matcher = DATA_SCOPE_MACRO_PATTERN.matcher(sqlTemplate);
        if (!matcher.find()) {
            return sqlTemplate;
        }
        DataScopeRule dataScopeRule = resolveDataScopeRule(tenantId, currentUserId);
        StringBuffer sqlBuffer = new StringBuffer();
        // Each macro gets its own index so table aliases and parameter names do not collide: two
        // macros produce aliases ds_tu_0 and ds_tu_1 and parameters dataScopeOrgIds0 and
        // dataScopeOrgIds1.
        int macroIndex = 0;
        do {
            String ownerExpression = matcher.group(1);
            String replacement = buildDataScopeClause(ownerExpression, dataScopeRule, params, macroIndex++);
            // quoteReplacement stops a $ or backslash in the generated clause from being read as a
            // group reference by appendReplacement.
            matcher.appendReplacement(sqlBuffer, Matcher.quoteReplacement(replacement));
        } while (matcher.find());
        matcher.appendTail(sqlBuffer);
        return sqlBuffer.toString();
    }

    /**
     * Combines the user's active, non-deleted roles in the tenant; a null scope type counts as
     * SELF. No roles means own records only, and any ALL role means the whole tenant. Otherwise
     * scopes are unioned: SELF adds the user, DEPT the user's organisation, DEPT_AND_CHILD that
     * organisation's subtree, CUSTOM the organisations listed for those roles, and unknown types
     * act as SELF.
     */
    private DataScopeRule resolveDataScopeRule(Long tenantId, Long currentUserId) {
        List<RoleScopeAssignment> roleScopes = jdbcTemplate.query("""
                        select distinct r.role_id, coalesce(r.data_scope_type, 'SELF') as data_scope_type
                        from sys_user_role ur
                        join sys_role r on r.role_id = ur.role_id
                        where ur.user_id = ?
                          and ur.tenant_id = ?
                          and coalesce(ur.is_deleted, 0) = 0
                          and coalesce(r.is_deleted, 0) = 0
                          and coalesce(r.status, 1) = 1
                        """,
                (rs, rowNum) -> new RoleScopeAssignment(rs.getLong("role_id"), defaultIfBlank(rs.getString("data_scope_type"), "SELF").toUpperCase(Locale.ROOT)),
                currentUserId,
                tenantId);

        if (roleScopes.isEmpty()) {
            return new DataScopeRule(false, true, Set.of());
        }
        // Example: roles DEPT and CUSTOM (listing orgs 30 and 31) for a user in org 12 give
        // includeSelf false and orgs {12, 30, 31}.
        boolean hasAllScope = roleScopes.stream().anyMatch(item -> "ALL".equals(item.scopeType()));
        if (hasAllScope) {
            return new DataScopeRule(true, false, Set.of());
        }

        boolean includeSelf = false;
        boolean includeDept = false;
        boolean includeDeptAndChild = false;
        Set<Long> customRoleIds = new LinkedHashSet<>();
        for (RoleScopeAssignment roleScope : roleScopes) {
            switch (roleScope.scopeType()) {
                case "SELF" -> includeSelf = true;
                case "DEPT" -> includeDept = true;
                case "DEPT_AND_CHILD" -> includeDeptAndChild = true;
                case "CUSTOM" -> customRoleIds.add(roleScope.roleId());
                default -> includeSelf = true;
            }
        }

        Set<Long> scopedOrgIds = new LinkedHashSet<>();
        Long currentOrgId = queryCurrentUserOrgId(tenantId, currentUserId);
        if (includeDept && currentOrgId != null) {
            scopedOrgIds.add(currentOrgId);
        }
        if (includeDeptAndChild && currentOrgId != null) {
            scopedOrgIds.addAll(queryOrgIdsWithChildren(tenantId, currentOrgId));
        }
        if (!customRoleIds.isEmpty()) {
            scopedOrgIds.addAll(queryCustomScopeOrgIds(customRoleIds));
        }
        // When no scope produced an organisation, for example a DEPT role for a user with no
        // organisation, the rule falls back to the user's own records instead of matching nothing.
        if (!includeSelf && scopedOrgIds.isEmpty()) {
            includeSelf = true;
        }
        return new DataScopeRule(false, includeSelf, scopedOrgIds);
    }

    /**
     * Takes the user's first non-deleted membership row by id. getLong returns 0 for SQL NULL, so
     * wasNull maps a missing org to null; when no row exists the result is also null.
     */
    private Long queryCurrentUserOrgId(Long tenantId, Long currentUserId) {
        List<Long> orgIds = jdbcTemplate.query("""
                        select tu.org_id
                        from sys_tenant_user tu
                        where tu.tenant_id = ?
                          and tu.user_id = ?
                          and coalesce(tu.is_deleted, 0) = 0
                        order by tu.id asc
                        limit 1
                        """,
                (rs, rowNum) -> {
                    long value = rs.getLong("org_id");
                    return rs.wasNull() ? null : value;
                },
                tenantId,
                currentUserId);
        return orgIds.isEmpty() ? null : orgIds.get(0);
    }

    /**
     * Walks the organisation tree downward from orgId with a recursive CTE, including orgId
     * itself. Deleted organisations are left out, and so are their descendants, because the
     * recursion only continues from rows it kept. tenantId is bound twice, once for each
     * placeholder.
     */
    private Set<Long> queryOrgIdsWithChildren(Long tenantId, Long orgId) {
        if (orgId == null) {
            return Set.of();
        }
        return new LinkedHashSet<>(jdbcTemplate.queryForList("""
                        with recursive org_tree as (
                          select id
                          from sys_org
                          where tenant_id = ?
                            and id = ?
                            and coalesce(is_deleted, 0) = 0
                          union all
                          select child.id
                          from sys_org child
                          join org_tree parent_org on child.parent_id = parent_org.id
                          where child.tenant_id = ?
                            and coalesce(child.is_deleted, 0) = 0
                        )
                        select id
                        from org_tree
                        """,
                Long.class,
                tenantId,
                orgId,
                tenantId));
    }

    /**
     * The named parameter expands the collection into an IN list; the empty check avoids running
     * "in ()", which is not valid SQL.
     */
    private Set<Long> queryCustomScopeOrgIds(Collection<Long> roleIds) {
        if (roleIds == null || roleIds.isEmpty()) {
            return Set.of();
        }
        return new LinkedHashSet<>(namedParameterJdbcTemplate.queryForList("""
                        select distinct org_id
                        from sys_role_data_scope_org
                        where role_id in (:roleIds)
                        """,
                new MapSqlParameterSource().addValue("roleIds", roleIds),
                Long.class));
    }

    /**
     * Example for owner c.owner_id, index 0, own records plus org 12: exists (select 1 from
     * sys_tenant_user ds_tu_0 where ds_tu_0.user_id = c.owner_id and ds_tu_0.tenant_id = :tenantId
     * and coalesce(ds_tu_0.is_deleted, 0) = 0 and (ds_tu_0.user_id = :currentUserId or
     * ds_tu_0.org_id in (:dataScopeOrgIds0))). In every case the owner must be a non-deleted
     * member of the tenant.
     */
    private String buildDataScopeClause(String ownerExpression, DataScopeRule dataScopeRule, MapSqlParameterSource params, int macroIndex) {
        String scopeAlias = "ds_tu_" + macroIndex;
        StringBuilder clause = new StringBuilder()
                .append("exists (select 1 from sys_tenant_user ")
                .append(scopeAlias)
                .append(" where ")
                .append(scopeAlias)
                .append(".user_id = ")
                .append(ownerExpression)
                .append(" and ")
                .append(scopeAlias)
                .append(".tenant_id = :tenantId")
                .append(" and coalesce(")
                .append(scopeAlias)
                .append(".is_deleted, 0) = 0");
        // With whole-tenant scope the clause stops after the membership check, so any record whose
        // owner is a non-deleted tenant member passes.
        if (dataScopeRule.allDataInTenant()) {
            clause.append(")");
            return clause.toString();
        }

        List<String> predicates = new ArrayList<>();
        if (dataScopeRule.includeSelf()) {
            predicates.add(scopeAlias + ".user_id = :currentUserId");
        }
        // The org list is bound as a per-macro parameter in the shared source, so the expanded
        // template must run with that same MapSqlParameterSource.
        if (!dataScopeRule.orgIds().isEmpty()) {
            String orgParamName = "dataScopeOrgIds" + macroIndex;
            params.addValue(orgParamName, dataScopeRule.orgIds());
            predicates.add(scopeAlias + ".org_id in (:" + orgParamName + ")");
        }
        // Guards against a rule with neither self nor organisations, which resolveDataScopeRule
        // does not build; the clause then still limits rows to the user's own records.
        if (predicates.isEmpty()) {
            predicates.add(scopeAlias + ".user_id = :currentUserId");
        }
        clause.append(" and (").append(String.join(" or ", predicates)).append(")");
        clause.append(")");
        return clause.toString();
    }

    /**
     * All dates come from the JVM default time zone at the moment the card runs. The *End values
     * are inclusive last days, while the next*Start values are exclusive bounds, so templates can
     * use either style. Weeks start on Monday: on a Wednesday weekStart is two days back and
     * weekEnd is the following Sunday.
     */
    private MapSqlParameterSource buildSqlParams(Long tenantId, Long currentUserId, String dimension) {
        LocalDate today = LocalDate.now();
        LocalDate monthStart = today.withDayOfMonth(1);
        LocalDate nextMonthStart = monthStart.plusMonths(1);
        LocalDate monthEnd = nextMonthStart.minusDays(1);
        LocalDate weekStart = today.minusDays(today.getDayOfWeek().getValue() - 1L);
        LocalDate weekEnd = weekStart.plusDays(6);
        // firstMonthOfQuarter maps any month to January, April, July or October before the day is
        // set to 1; a day in August gives a quarter from the first of July to the last of
        // September.
        LocalDate quarterStart = today.with(today.getMonth().firstMonthOfQuarter()).withDayOfMonth(1);
        LocalDate nextQuarterStart = quarterStart.plusMonths(3);
        LocalDate quarterEnd = nextQuarterStart.minusDays(1);
        LocalDate yearStart = today.with(TemporalAdjusters.firstDayOfYear());
        LocalDate nextYearStart = yearStart.plusYears(1);
        LocalDate yearEnd = nextYearStart.minusDays(1);
        // periodStart and periodEnd form a half-open range for the selected dimension, so one
        // template can serve every dimension option.
        LocalDate[] periodRange = resolvePeriodRange(
                today,
                monthStart,
                nextMonthStart,
                quarterStart,
                nextQuarterStart,
                yearStart,
                nextYearStart,
                dimension
        );
        // dimension binds as an empty string when no dimension is active, so templates that
        // compare :dimension never receive NULL.
        return new MapSqlParameterSource()
                .addValue("tenantId", tenantId)
                .addValue("currentUserId", currentUserId)
                .addValue("dimension", defaultIfBlank(dimension, ""))
                .addValue("today", today)
                .addValue("yesterday", today.minusDays(1))
                .addValue("monthStart", monthStart)
                .addValue("monthEnd", monthEnd)
                .addValue("nextMonthStart", nextMonthStart)
                .addValue("weekStart", weekStart)
                .addValue("weekEnd", weekEnd)
                .addValue("quarterStart", quarterStart)
                .addValue("quarterEnd", quarterEnd)
                .addValue("nextQuarterStart", nextQuarterStart)
                .addValue("yearStart", yearStart)
                .addValue("yearEnd", yearEnd)
                .addValue("nextYearStart", nextYearStart)
                .addValue("periodStart", periodRange[0])
                .addValue("periodEnd", periodRange[1])
                .addValue("now", OffsetDateTime.now());
    }

    /**
     * The dimension is matched ignoring case; blank and unknown values fall back to the current
     * month. The end is always exclusive: for "all" it is tomorrow, so today's records fall
     * inside, and the start is a fixed early date.
     */
    private LocalDate[] resolvePeriodRange(
            LocalDate today,
            LocalDate monthStart,
            LocalDate nextMonthStart,
            LocalDate quarterStart,
            LocalDate nextQuarterStart,
            LocalDate yearStart,
            LocalDate nextYearStart,
            String dimension
    ) {
        String normalizedDimension = defaultIfBlank(dimension, "").toLowerCase(Locale.ROOT);
        return switch (normalizedDimension) {
            case "month", "" -> new LocalDate[]{monthStart, nextMonthStart};
            case "quarter" -> new LocalDate[]{quarterStart, nextQuarterStart};
            case "year" -> new LocalDate[]{yearStart, nextYearStart};
            case "all" -> new LocalDate[]{LocalDate.of(2000, 1, 1), today.plusDays(1)};
            default -> new LocalDate[]{monthStart, nextMonthStart};
        };
    }

    /**
     * Returns null when the card has no dimension options, which binds dimension as "" and selects
     * the month period. Otherwise a requested value wins if it matches an option ignoring case,
     * then the configured defaultDimension, then the first option. The option's own spelling is
     * returned: with options "Month" and "quarter", a request for "MONTH" returns "Month", and a
     * request for "week" falls through to the default.
     */
    private String resolveActiveDimension(DashboardAnalyticsCardConfigDTO config, String requestedDimension) {
        List<DimensionOption> dimensionOptions = resolveDimensionOptions(config);
        if (dimensionOptions.isEmpty()) {
            return null;
        }

        String normalizedRequested = trimToNull(requestedDimension);
        if (normalizedRequested != null) {
            String matched = dimensionOptions.stream()
                    .map(DimensionOption::value)
                    .filter(StringUtils::hasText)
                    .filter(value -> value.equalsIgnoreCase(normalizedRequested))
                    .findFirst()
                    .orElse(null);
            if (matched != null) {
                return matched;
            }
        }

        String configuredDefault = resolveDisplayTextString(config, "defaultDimension");
        if (StringUtils.hasText(configuredDefault)) {
            String matched = dimensionOptions.stream()
                    .map(DimensionOption::value)
                    .filter(StringUtils::hasText)
                    .filter(value -> value.equalsIgnoreCase(configuredDefault))
                    .findFirst()
                    .orElse(null);
            if (matched != null) {
                return matched;
            }
        }

        return dimensionOptions.get(0).value();
    }

    /**
     * Expected JSON: dimensionSwitchEnabled true and a dimensionOptions array whose items are
     * either strings, used as both value and label, or objects with a value and an optional label.
     * Items with no value are skipped, and malformed JSON is logged at debug level and treated as
     * no options.
     */
    private List<DimensionOption> resolveDimensionOptions(DashboardAnalyticsCardConfigDTO config) {
        if (config == null || !StringUtils.hasText(config.getDisplayTextConfig())) {
            return List.of();
        }
        try {
            JsonNode root = OBJECT_MAPPER.readTree(config.getDisplayTextConfig());
            if (!root.path("dimensionSwitchEnabled").asBoolean(false)) {
                return List.of();
            }
            JsonNode optionsNode = root.path("dimensionOptions");
            if (!optionsNode.isArray() || optionsNode.isEmpty()) {
                return List.of();
            }
            List<DimensionOption> options = new ArrayList<>();
            for (JsonNode item : optionsNode) {
                if (item.isTextual()) {
                    String value = trimToNull(item.asText());
                    if (value != null) {
                        options.add(new DimensionOption(value, value));
                    }
                    continue;
                }
                String value = trimToNull(item.path("value").asText(null));
                if (value == null) {
                    continue;
                }
                String label = trimToNull(item.path("label").asText(null));
                options.add(new DimensionOption(value, label == null ? value : label));
            }
            return options;
        } catch (Exception exception) {
            log.debug("Ignore invalid displayTextConfig dimensionOptions for card {}", config.getCardKey(), exception);
            return List.of();
        }
    }

    /**
     * Keys are lower-cased so configured field names match result columns whatever their case. The
     * preferred field wins whenever that column exists, even if its value is null; only a missing
     * column falls back. Example: preferred "Total" with row {TOTAL=5} gives 5; preferred "amt"
     * with row {value=3} gives 3.
     */
    private Object readValue(Map<String, Object> row, String preferredField, String fallbackField) {
        if (row == null || row.isEmpty()) {
            return null;
        }
        Map<String, Object> normalizedRow = new LinkedHashMap<>();
        row.forEach((key, value) -> normalizedRow.put(key == null ? "" : key.toLowerCase(Locale.ROOT), value));
        String normalizedPreferred = preferredField == null ? null : preferredField.trim().toLowerCase(Locale.ROOT);
        if (StringUtils.hasText(normalizedPreferred) && normalizedRow.containsKey(normalizedPreferred)) {
            return normalizedRow.get(normalizedPreferred);
        }
        return normalizedRow.get(fallbackField.toLowerCase(Locale.ROOT));
    }

    /**
     * Null prints "0" plus the unit, or "-" for text; text and non-numeric values print as they
     * are, the latter with the unit. amount rounds to two places half-up and then drops trailing
     * zeros: 2.005 gives "2.01" and 100.00 gives "100". percent does the same, appends "%" and
     * ignores the unit: 12.345 gives "12.35%". number keeps full precision: 3.10 gives "3.1".
     */
    private String formatValue(Object valueObject, String valueType, String unit) {
        String normalizedType = normalizeValueType(valueType);
        if (valueObject == null) {
            return "text".equals(normalizedType) ? "-" : formatWithUnit("0", unit);
        }
        if ("text".equals(normalizedType)) {
            return toDisplayString(valueObject);
        }

        BigDecimal numericValue = toBigDecimal(valueObject);
        if (numericValue == null) {
            return formatWithUnit(toDisplayString(valueObject), unit);
        }

        String formatted = switch (normalizedType) {
            case "amount" -> stripTrailingZeros(numericValue.setScale(2, RoundingMode.HALF_UP));
            case "percent" -> stripTrailingZeros(numericValue.setScale(2, RoundingMode.HALF_UP)) + "%";
            case "number" -> stripTrailingZeros(numericValue);
            default -> stripTrailingZeros(numericValue);
        };
        return formatWithUnit(formatted, "percent".equals(normalizedType) ? null : unit);
    }

    /**
     * Each row becomes one point, and rows whose value is not numeric are skipped. seriesField and
     * frameField come from displayTextConfig (frameField only for bar), but with no configured
     * name readValue falls back to columns named series and frame, so a query returning those
     * columns groups points without extra config. totalCount counts points before limiting, and
     * hasMore is true when the limit removed any.
     */
    private VisualizationDataResult buildVisualizationData(List<Map<String, Object>> rows, DashboardAnalyticsCardConfigDTO config, String renderType, boolean applyDisplayLimit) {
        String seriesField = Set.of("line", "bar", "pie", "ring", "funnel").contains(renderType)
                ? resolveDisplayTextString(config, "seriesField")
                : null;
        String frameField = "bar".equals(renderType)
                ? resolveDisplayTextString(config, "frameField")
                : null;
        List<DashboardAnalyticsChartPointDTO> points = new ArrayList<>();
        for (Map<String, Object> row : rows == null ? List.<Map<String, Object>>of() : rows) {
            Object valueObject = readValue(row, config.getValueField(), "value");
            DashboardAnalyticsChartPointDTO point = new DashboardAnalyticsChartPointDTO();
            String label = toDisplayString(readValue(row, config.getCategoryField(), "label"));
            // A blank label becomes a fixed placeholder, so the label-keyed merge and limit steps
            // later see no empty labels.
            point.setLabel(StringUtils.hasText(label) ? label : "未命名");
            String seriesName = toDisplayString(readValue(row, seriesField, "series"));
            if (StringUtils.hasText(seriesName)) {
                point.setSeriesName(seriesName);
            }
            String frameName = toDisplayString(readValue(row, frameField, "frame"));
            if (StringUtils.hasText(frameName)) {
                point.setFrameName(frameName);
            }
            point.setDescription(toDisplayString(readValue(row, config.getDescriptionField(), "description")));
            point.setColor(toDisplayString(readValue(row, config.getColorField(), "color")));
            BigDecimal numericValue = toBigDecimal(valueObject);
            if (numericValue == null) {
                continue;
            }
            point.setValue(stripTrailingZeros(numericValue));
            point.setValueText(formatValue(numericValue, config.getValueType(), config.getUnit()));
            points.add(point);
        }
        // Category merging runs before sorting, so zero points added for missing categories take
        // part in asc or desc ordering.
        List<DashboardAnalyticsChartPointDTO> normalizedPoints = applyConfiguredCategories(points, config, renderType);
        if (normalizedPoints.isEmpty()) {
            return new VisualizationDataResult(List.of(), 0, false);
        }
        List<DashboardAnalyticsChartPointDTO> orderedPoints = sortVisualizationData(normalizedPoints, config);
        List<DashboardAnalyticsChartPointDTO> visiblePoints = applyDisplayLimit
                ? applyDisplayLimit(orderedPoints, config.getDisplayLimit(), renderType)
                : orderedPoints;
        return new VisualizationDataResult(visiblePoints, orderedPoints.size(), orderedPoints.size() > visiblePoints.size());
    }

    /**
     * Skipped when any point has a series or frame name. Configured categoryOptions win; otherwise
     * the built-in pair applies when it fits. Options come first in their own order, a missing
     * category gets a zero point with the option's color and description, matched points only gain
     * a color or description they lack, and unmatched points follow in query order. Example:
     * options A, B, C with points B=3, X=1 give A=0, B=3, C=0, X=1.
     */
    private List<DashboardAnalyticsChartPointDTO> applyConfiguredCategories(
            List<DashboardAnalyticsChartPointDTO> points,
            DashboardAnalyticsCardConfigDTO config,
            String renderType
    ) {
        if (points.stream().anyMatch(this::usesAdvancedVisualizationProtocol)) {
            return points;
        }
        List<CategoryOption> options = resolveCategoryOptions(config);
        if (options.isEmpty()) {
            options = deriveBuiltinCategoryOptions(points, renderType);
        }
        if (options.isEmpty()) {
            return points;
        }
        Map<String, DashboardAnalyticsChartPointDTO> pointMap = new LinkedHashMap<>();
        for (DashboardAnalyticsChartPointDTO point : points) {
            pointMap.put(defaultIfBlank(point.getLabel(), "").trim(), point);
        }

        List<DashboardAnalyticsChartPointDTO> merged = new ArrayList<>();
        for (CategoryOption option : options) {
            DashboardAnalyticsChartPointDTO existing = pointMap.remove(option.label());
            if (existing == null) {
                DashboardAnalyticsChartPointDTO created = new DashboardAnalyticsChartPointDTO();
                created.setLabel(option.label());
                created.setColor(option.color());
                created.setDescription(option.description());
                created.setValue("0");
                created.setValueText(formatValue(BigDecimal.ZERO, config.getValueType(), config.getUnit()));
                merged.add(created);
                continue;
            }
            if (!StringUtils.hasText(existing.getColor()) && StringUtils.hasText(option.color())) {
                existing.setColor(option.color());
            }
            if (!StringUtils.hasText(existing.getDescription()) && StringUtils.hasText(option.description())) {
                existing.setDescription(option.description());
            }
            merged.add(existing);
        }
        merged.addAll(pointMap.values());
        return merged;
    }

    /**
     * Expected JSON: a categoryOptions array of objects with a label, an optional color and an
     * optional description. Items with a blank label are skipped, a blank color or description
     * becomes null, and malformed JSON is logged at debug level and treated as no options.
     */
    private List<CategoryOption> resolveCategoryOptions(DashboardAnalyticsCardConfigDTO config) {
        if (config == null || !StringUtils.hasText(config.getDisplayTextConfig())) {
            return List.of();
        }
        try {
            JsonNode root = OBJECT_MAPPER.readTree(config.getDisplayTextConfig());
            JsonNode categoryOptionsNode = root.path("categoryOptions");
            if (!categoryOptionsNode.isArray() || categoryOptionsNode.isEmpty()) {
                return List.of();
            }
            List<CategoryOption> options = new ArrayList<>();
            for (JsonNode item : categoryOptionsNode) {
                String label = item.path("label").asText("").trim();
                if (!StringUtils.hasText(label)) {
                    continue;
                }
                String color = item.path("color").asText(null);
                String description = item.path("description").asText(null);
                options.add(new CategoryOption(
                        label,
                        StringUtils.hasText(color) ? color.trim() : null,
                        StringUtils.hasText(description) ? description.trim() : null
                ));
            }
            return options;
        } catch (Exception exception) {
            log.debug("Ignore invalid displayTextConfig categoryOptions for card {}", config.getCardKey(), exception);
            return List.of();
        }
    }

    /**
     * Parses the card's JSON on every call and returns the trimmed text of a top-level key. It
     * returns null when the key is missing or blank, when the JSON is malformed, or when the node
     * has no text form, since an object or array gives "".
     */
    private String resolveDisplayTextString(DashboardAnalyticsCardConfigDTO config, String key) {
        if (config == null || !StringUtils.hasText(config.getDisplayTextConfig()) || !StringUtils.hasText(key)) {
            return null;
        }
        try {
            JsonNode root = OBJECT_MAPPER.readTree(config.getDisplayTextConfig());
            String value = root.path(key).asText("");
            return StringUtils.hasText(value) ? value.trim() : null;
        } catch (Exception exception) {
            log.debug("Ignore invalid displayTextConfig key {} for card {}", key, config.getCardKey(), exception);
            return null;
        }
    }

    /**
     * Applies only when every label is one of the two built-in labels; both are then returned, so
     * a chart holding only one of them still shows the other as a zero point.
     */
    private List<CategoryOption> deriveBuiltinCategoryOptions(List<DashboardAnalyticsChartPointDTO> points, String renderType) {
        if (!Set.of("pie", "ring", "funnel", "bar", "line").contains(renderType) || points.isEmpty()) {
            return List.of();
        }
        Set<String> labels = points.stream()
                .map(DashboardAnalyticsChartPointDTO::getLabel)
                .filter(StringUtils::hasText)
                .map(String::trim)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        if (labels.stream().allMatch(label -> "已签约".equals(label) || "未签约".equals(label))) {
            return SIGN_CATEGORY_OPTIONS;
        }
        return List.of();
    }

    /**
     * Blank value types default to number. This also runs on every formatValue call, so a stored
     * value_type outside the allowed set makes the card fail when it renders.
     */
    private String normalizeValueType(String valueType) {
        String normalized = defaultIfBlank(valueType, "number").toLowerCase(Locale.ROOT);
        if (!ALLOWED_VALUE_TYPES.contains(normalized)) {
            throw new BusinessException("不支持的数值展示类型：" + valueType);
        }
        return normalized;
    }

    /**
     * Blank defaults to sql. sortVisualizationData calls this on the stored value, so an unknown
     * stored direction also fails when the card renders.
     */
    private String normalizeSortDirection(String sortDirection) {
        String normalized = defaultIfBlank(sortDirection, "sql").toLowerCase(Locale.ROOT);
        if (!ALLOWED_SORT_DIRECTIONS.contains(normalized)) {
            throw new BusinessException("不支持的数据排序方式：" + sortDirection);
        }
        return normalized;
    }

    /**
     * Blank defaults to vertical; the value is validated, stored and only passed through to the
     * card DTO.
     */
    private String normalizeLayoutType(String layoutType) {
        String normalized = defaultIfBlank(layoutType, "vertical").toLowerCase(Locale.ROOT);
        if (!ALLOWED_LAYOUT_TYPES.contains(normalized)) {
            throw new BusinessException("不支持的卡片布局方式：" + layoutType);
        }
        return normalized;
    }

    /**
     * Zero, negative and null limits all become null, which means the render type's default limit
     * applies.
     */
    private Integer normalizeDisplayLimit(Integer displayLimit) {
        return displayLimit == null || displayLimit <= 0 ? null : displayLimit;
    }

    /**
     * Defaults when no limit is configured: six points for line and bar, five for pie, ring and
     * funnel, and no limit for metric, signalled by Integer.MAX_VALUE, which callers check before
     * cutting.
     */
    private int defaultDisplayLimit(String renderType) {
        return switch (normalizeRenderType(renderType)) {
            case "line", "bar" -> 6;
            case "pie", "ring", "funnel" -> 5;
            default -> Integer.MAX_VALUE;
        };
    }

    /**
     * Points with series or frame names keep query order. Otherwise asc orders by numeric value,
     * nulls last, with ties broken by label ignoring case, and desc reverses that whole order.
     * Example: A=3, B=1, C=3 sorts to B, A, C ascending and to C, A, B descending.
     */
    private List<DashboardAnalyticsChartPointDTO> sortVisualizationData(List<DashboardAnalyticsChartPointDTO> points, DashboardAnalyticsCardConfigDTO config) {
        if (points.stream().anyMatch(this::usesAdvancedVisualizationProtocol)) {
            return points;
        }
        String sortDirection = normalizeSortDirection(config.getSortDirection());
        if ("sql".equals(sortDirection) || points.size() <= 1) {
            return points;
        }

        List<DashboardAnalyticsChartPointDTO> sorted = new ArrayList<>(points);
        Comparator<DashboardAnalyticsChartPointDTO> comparator = Comparator
                .comparing(this::chartPointSortValue, Comparator.nullsLast(BigDecimal::compareTo))
                .thenComparing(point -> defaultIfBlank(point.getLabel(), ""), String::compareToIgnoreCase);
        if ("desc".equals(sortDirection)) {
            comparator = comparator.reversed();
        }
        sorted.sort(comparator);
        return sorted;
    }

    /**
     * Uses the raw value string first and falls back to the formatted text, which parses only when
     * it has no unit or percent suffix.
     */
    private BigDecimal chartPointSortValue(DashboardAnalyticsChartPointDTO point) {
        BigDecimal numericValue = toBigDecimal(point.getValue());
        if (numericValue != null) {
            return numericValue;
        }
        return toBigDecimal(point.getValueText());
    }

    /**
     * Bar charts with frame names are never cut. Charts with series names are cut by distinct
     * label, so every series of a kept label survives. Otherwise the list is cut to the configured
     * limit or the render type's default: a pie with 8 points and no limit shows the first 5, with
     * totalCount 8 and hasMore true.
     */
    private List<DashboardAnalyticsChartPointDTO> applyDisplayLimit(List<DashboardAnalyticsChartPointDTO> points, Integer displayLimit, String renderType) {
        if (points.stream().anyMatch(point -> StringUtils.hasText(point.getFrameName()))
                && "bar".equals(normalizeRenderType(renderType))) {
            return points;
        }
        if (points.stream().anyMatch(point -> StringUtils.hasText(point.getSeriesName()))
                && Set.of("line", "bar", "pie", "ring", "funnel").contains(normalizeRenderType(renderType))) {
            return applyDisplayLimitByLabel(points, displayLimit, renderType);
        }
        Integer normalizedLimit = normalizeDisplayLimit(displayLimit);
        if (normalizedLimit == null) {
            int recommendedLimit = defaultDisplayLimit(renderType);
            if (recommendedLimit == Integer.MAX_VALUE || points.size() <= recommendedLimit) {
                return points;
            }
            return new ArrayList<>(points.subList(0, recommendedLimit));
        }
        if (points.size() <= normalizedLimit) {
            return points;
        }
        return new ArrayList<>(points.subList(0, normalizedLimit));
    }

    /**
     * Keeps every point whose label is among the first N distinct labels in current order. Example
     * with limit 2: (Jan,s1), (Jan,s2), (Feb,s1), (Mar,s1) keeps the first three points. Series
     * points skip sorting, so "first" follows query order.
     */
    private List<DashboardAnalyticsChartPointDTO> applyDisplayLimitByLabel(List<DashboardAnalyticsChartPointDTO> points, Integer displayLimit, String renderType) {
        Integer normalizedLimit = normalizeDisplayLimit(displayLimit);
        int effectiveLimit = normalizedLimit == null ? defaultDisplayLimit(renderType) : normalizedLimit;
        if (effectiveLimit == Integer.MAX_VALUE) {
            return points;
        }

        Set<String> visibleLabels = new LinkedHashSet<>();
        for (DashboardAnalyticsChartPointDTO point : points) {
            visibleLabels.add(defaultIfBlank(point.getLabel(), "未命名"));
            if (visibleLabels.size() >= effectiveLimit) {
                break;
            }
        }
        if (visibleLabels.isEmpty()) {
            return points;
        }
        return points.stream()
                .filter(point -> visibleLabels.contains(defaultIfBlank(point.getLabel(), "未命名")))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * A point with a series or frame name marks multi-dimensional data; when any point has one,
     * category merging and value sorting are bypassed for the whole list.
     */
    private boolean usesAdvancedVisualizationProtocol(DashboardAnalyticsChartPointDTO point) {
        return point != null && (StringUtils.hasText(point.getSeriesName()) || StringUtils.hasText(point.getFrameName()));
    }

    /**
     * Appends the trimmed unit after a space, so "12.5" with unit " kg" gives "12.5 kg"; a blank
     * unit leaves the text as it is.
     */
    private String formatWithUnit(String valueText, String unit) {
        if (!StringUtils.hasText(unit)) {
            return valueText;
        }
        return valueText + " " + unit.trim();
    }

    /**
     * A BigDecimal passes through; other Number types go through their double value, where
     * BigDecimal.valueOf uses the double's shortest decimal form, so 0.1 stays 0.1. Strings are
     * parsed after trimming; blank or unparsable strings and all other types give null.
     */
    private BigDecimal toBigDecimal(Object valueObject) {
        if (valueObject instanceof BigDecimal bigDecimal) {
            return bigDecimal;
        }
        if (valueObject instanceof Number number) {
            return BigDecimal.valueOf(number.doubleValue());
        }
        if (valueObject instanceof CharSequence sequence && StringUtils.hasText(sequence.toString())) {
            try {
                return new BigDecimal(sequence.toString().trim());
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    private String stripTrailingZeros(BigDecimal value) {
        return value.stripTrailingZeros().toPlainString();
    }

    /**
     * Null becomes "", numbers lose trailing zeros (5.0 gives "5"), and anything else uses its
     * toString.
     */
    private String toDisplayString(Object valueObject) {
        if (valueObject == null) {
            return "";
        }
        if (valueObject instanceof BigDecimal bigDecimal) {
            return stripTrailingZeros(bigDecimal);
        }
        if (valueObject instanceof Number number) {
            return stripTrailingZeros(BigDecimal.valueOf(number.doubleValue()));
        }
        return String.valueOf(valueObject);
    }

    /**
     * A null or non-positive id means the current tenant. An explicit id must equal the current
     * tenant when one is set: with context 8, a request for 0 resolves to 8 and a request for 9 is
     * rejected. With no context tenant an explicit id is used as given; with neither, the call
     * fails.
     */
    private Long resolveTenantId(Long tenantId) {
        Long resolvedTenantId = tenantId;
        Long currentTenantId = tenantProvider.getCurrentTenantId();
        if (resolvedTenantId == null || resolvedTenantId <= 0) {
            resolvedTenantId = currentTenantId;
        } else if (currentTenantId != null && currentTenantId > 0 && !currentTenantId.equals(resolvedTenantId)) {
            throw new BusinessException("只能配置当前租户的首页经营分析");
        }
        if (resolvedTenantId == null || resolvedTenantId <= 0) {
            throw new BusinessException("请先切换到具体租户后再操作首页经营分析配置");
        }
        return resolvedTenantId;
    }

    /**
     * Throws UnauthorizedException with the given message instead of returning a flag.
     */
    private void requirePermission(String perm, String message) {
        if (!permissionService.hasPermi(perm)) {
            throw new UnauthorizedException(message);
        }
    }

    /**
     * Returns the trimmed value, so callers that store the result store trimmed text: " x " gives
     * "x" and "   " gives the default.
     */
    private String defaultIfBlank(String value, String defaultValue) {
        String trimmed = trimToNull(value);
        return trimmed == null ? defaultValue : trimmed;
    }

    private String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Same as trimToNull; used on the write path so blank optional columns are stored as SQL NULL.
     */
    private String emptyToNull(String value) {
        return trimToNull(value);
    }

    /**
     * Template text after macro expansion, paired with the parameter source that holds the
     * org-list parameters added during expansion.
     */
    private record ExecutableSql(String sql, MapSqlParameterSource params) {
    }

    /**
     * One active role of the user, with its scope type upper-cased and defaulted to SELF.
     */
    private record RoleScopeAssignment(Long roleId, String scopeType) {
    }

    /**
     * allDataInTenant overrides the other two fields; otherwise includeSelf and orgIds are joined
     * with OR in the generated clause.
     */
    private record DataScopeRule(boolean allDataInTenant, boolean includeSelf, Set<Long> orgIds) {
    }

    /**
     * A configured or built-in chart category; color and description may be null and only fill
     * gaps in matching points.
     */
    private record CategoryOption(String label, String color, String description) {
    }

    /**
     * value is matched against requested dimensions and passed on to resolvePeriodRange; label
     * defaults to value when the JSON gives none.
     */
    private record DimensionOption(String value, String label) {
    }

    /**
     * Chart points after limiting, with totalCount and hasMore describing the list as it was
     * before the limit.
     */
    private record VisualizationDataResult(List<DashboardAnalyticsChartPointDTO> points, int totalCount, boolean hasMore) {
    }
}
