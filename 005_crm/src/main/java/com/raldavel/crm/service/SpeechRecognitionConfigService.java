/*
 * Reads, validates and stores per-tenant speech recognition settings and a shared catalogue of
 * recognition service presets, both kept in database tables and reached through JdbcTemplate.
 * Tenant settings live in speech_recognition_config with one row per tenant_id, and tenant 0
 * serves as a global fallback. Presets live in speech_recognition_service keyed by service_type
 * and are either built-in or custom. Every tenant config that is read or saved passes through
 * applyServicePreset, which overlays the referenced preset: a built-in preset overwrites the
 * tenant's values, while a custom one only fills blanks. Each public method except
 * getEffectiveConfig checks a permission first; the write paths then normalize input (trim,
 * default, clamp, URL check) before they upsert.
 */
package com.raldavel.crm.service;

import com.raldavel.crm.common.BusinessException;
import com.raldavel.crm.common.UnauthorizedException;
import com.raldavel.crm.dto.speech.SpeechRecognitionConfigDTO;
import com.raldavel.crm.dto.speech.SpeechRecognitionServiceDTO;
import com.garmeria.security.PermissionService;
import com.garmeria.security.SpringSecurityTenantProvider;

import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * 语音识别配置服务.
 */
@Service
public class SpeechRecognitionConfigService {
    /**
     * Permission checked by getConfig and listServices through PermissionService.hasPermi, before
     * any query runs.
     */
    private static final String VIEW_PERM = "speech_recognition_config:view";
    /**
     * Permission checked by saveConfig, saveCustomService and deleteCustomService.
     */
    private static final String UPDATE_PERM = "speech_recognition_config:update";
    /**
     * Tenant id whose config row serves as the shared fallback in getEffectiveConfig;
     * resolveCurrentTenantId also returns it whenever no tenant can be found.
     */
    private static final long GLOBAL_TENANT_ID = 0L;
    /**
     * Service type that means "no preset": findServicePreset and findAnyService return null for
     * it, compared case-insensitively, so a config of this type keeps its own values.
     * deleteCustomService writes this same literal into configs whose preset was removed.
     */
    private static final String DEFAULT_SERVICE_TYPE = "CUSTOM";

    private final JdbcTemplate jdbcTemplate;
    private final PermissionService permissionService;
    /**
     * May be null; resolveCurrentTenantId then falls back to the global tenant instead of failing.
     */
    private final SpringSecurityTenantProvider tenantProvider;

    public SpeechRecognitionConfigService(JdbcTemplate jdbcTemplate,
            PermissionService permissionService,
            SpringSecurityTenantProvider tenantProvider) {
        this.jdbcTemplate = jdbcTemplate;
        this.permissionService = permissionService;
        this.tenantProvider = tenantProvider;
    }

    public SpeechRecognitionConfigDTO getConfig(Long tenantId) {
        // The permission is checked before tenant resolution, so a caller without it triggers no
        // query.
        requirePermission(VIEW_PERM, "无权查看语音识别配置");
        Long resolvedTenantId = resolveTenantId(tenantId);
        SpeechRecognitionConfigDTO config = findConfig(resolvedTenantId);
        // When the tenant has no row, defaults are built fresh for the resolved id. Their CUSTOM
        // type means the overlay finds no preset and returns them unchanged. Unlike
        // getEffectiveConfig, there is no fallback to the global tenant's row here.
        return applyServicePreset(config == null ? defaultConfig(resolvedTenantId) : config);
    }

    /**
     * Lists only enabled presets, built-in and custom alike. Rows are ordered by sort_order first,
     * with name and then type as tie-breakers, so equal sort orders still come back in a stable
     * order. Rows include api_key as it is stored.
     */
    public List<SpeechRecognitionServiceDTO> listServices() {
        requirePermission(VIEW_PERM, "无权查看语音识别配置");
        return jdbcTemplate.query("""
                        select service_type,
                               service_name,
                               built_in,
                               enabled,
                               base_url,
                               transcribe_path,
                               task_status_path,
                               file_field_name,
                               language,
                               response_format,
                               model,
                               prompt,
                               hotwords,
                               timestamp_granularities,
                               enable_speaker_diarization,
                               enable_speaker_identification,
                               enable_text_cleanup,
                               temperature,
                               api_key,
                               api_key_header,
                               connect_timeout_seconds,
                               read_timeout_seconds,
                               task_timeout_seconds,
                               task_poll_interval_millis,
                               sort_order
                        from speech_recognition_service
                        where enabled = true
                        order by sort_order, service_name, service_type
                        """,
                serviceRowMapper());
    }

    /**
     * Creates or replaces a custom preset; the lookup, upsert and re-read all run in one
     * transaction. The built-in check uses findAnyService, which ignores the enabled flag, so even
     * a disabled built-in row blocks the save.
     */
    @Transactional
    public SpeechRecognitionServiceDTO saveCustomService(SpeechRecognitionServiceDTO payload) {
        requirePermission(UPDATE_PERM, "无权修改语音识别配置");
        // Normalization always gives the type a CUSTOM_ prefix, so a payload naming type X targets
        // CUSTOM_X. The guard below still matters when a stored built-in type itself begins with
        // CUSTOM_.
        SpeechRecognitionServiceDTO normalized = normalizeCustomService(payload);
        SpeechRecognitionServiceDTO existing = findAnyService(normalized.getServiceType());
        if (existing != null && existing.isBuiltIn()) {
            throw new BusinessException("预设语音服务不允许修改");
        }
        // The insert hard-codes built_in = false and enabled = true. On conflict, the update list
        // leaves built_in and created_at untouched, so a replaced row keeps its creation time and
        // a disabled custom row comes back enabled. Arguments bind positionally in column order,
        // skipping the two fixed flag columns, so adding a column means changing the column list,
        // the values list and the argument list together.
        jdbcTemplate.update("""
                        insert into speech_recognition_service (
                          service_type,
                          service_name,
                          built_in,
                          enabled,
                          base_url,
                          transcribe_path,
                          task_status_path,
                          file_field_name,
                          language,
                          response_format,
                          model,
                          prompt,
                          hotwords,
                          timestamp_granularities,
                          enable_speaker_diarization,
                          enable_speaker_identification,
                          enable_text_cleanup,
                          temperature,
                          api_key,
                          api_key_header,
                          connect_timeout_seconds,
                          read_timeout_seconds,
                          task_timeout_seconds,
                          task_poll_interval_millis,
                          sort_order,
                          created_at,
                          updated_at
                        )
                        values (?, ?, false, true, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, now(), now())
                        on conflict (service_type) do update
                        set service_name = excluded.service_name,
                            enabled = excluded.enabled,
                            base_url = excluded.base_url,
                            transcribe_path = excluded.transcribe_path,
                            task_status_path = excluded.task_status_path,
                            file_field_name = excluded.file_field_name,
                            language = excluded.language,
                            response_format = excluded.response_format,
                            model = excluded.model,
                            prompt = excluded.prompt,
                            hotwords = excluded.hotwords,
                            timestamp_granularities = excluded.timestamp_granularities,
                            enable_speaker_diarization = excluded.enable_speaker_diarization,
                            enable_speaker_identification = excluded.enable_speaker_identification,
                            enable_text_cleanup = excluded.enable_text_cleanup,
                            temperature = excluded.temperature,
                            api_key = excluded.api_key,
                            api_key_header = excluded.api_key_header,
                            connect_timeout_seconds = excluded.connect_timeout_seconds,
                            read_timeout_seconds = excluded.read_timeout_seconds,
                            task_timeout_seconds = excluded.task_timeout_seconds,
                            task_poll_interval_millis = excluded.task_poll_interval_millis,
                            sort_order = excluded.sort_order,
                            updated_at = now()
                        """,
                normalized.getServiceType(),
                normalized.getServiceName(),
                normalized.getBaseUrl(),
                normalized.getTranscribePath(),
                normalized.getTaskStatusPath(),
                normalized.getFileFieldName(),
                normalized.getLanguage(),
                normalized.getResponseFormat(),
                normalized.getModel(),
                normalized.getPrompt(),
                normalized.getHotwords(),
                normalized.getTimestampGranularities(),
                normalized.getEnableSpeakerDiarization(),
                normalized.getEnableSpeakerIdentification(),
                normalized.getEnableTextCleanup(),
                normalized.getTemperature(),
                normalized.getApiKey(),
                normalized.getApiKeyHeader(),
                normalized.getConnectTimeoutSeconds(),
                normalized.getReadTimeoutSeconds(),
                normalized.getTaskTimeoutSeconds(),
                normalized.getTaskPollIntervalMillis(),
                normalized.getSortOrder());
        // Re-reads within the same transaction, so the returned DTO reflects what the upsert
        // stored, including a service type generated during normalization.
        return findAnyService(normalized.getServiceType());
    }

    /**
     * Deletes a custom preset and repoints every tenant config that referenced it to CUSTOM. Both
     * statements share one transaction, so no config is left naming a missing row. Blank, CUSTOM
     * or unknown types count as already deleted and return true; only a built-in row raises an
     * error.
     */
    @Transactional
    public boolean deleteCustomService(String serviceType) {
        requirePermission(UPDATE_PERM, "无权修改语音识别配置");
        // The type is only trimmed here, not upper-cased or prefixed as on save, so the lookup and
        // both statements use it exactly as given.
        String normalizedServiceType = trimToNull(serviceType);
        if (normalizedServiceType == null || DEFAULT_SERVICE_TYPE.equalsIgnoreCase(normalizedServiceType)) {
            return true;
        }
        SpeechRecognitionServiceDTO existing = findAnyService(normalizedServiceType);
        if (existing == null) {
            return true;
        }
        if (existing.isBuiltIn()) {
            throw new BusinessException("预设语音服务不允许删除");
        }
        // The built_in = false condition repeats the guard above inside the SQL itself.
        jdbcTemplate.update("delete from speech_recognition_service where service_type = ? and built_in = false",
                normalizedServiceType);
        // Affected configs keep their own URL and other stored fields. With type CUSTOM no preset
        // overlay applies, so on the next read those stored values are used as they stand.
        jdbcTemplate.update("update speech_recognition_config set service_type = 'CUSTOM', updated_at = now() where service_type = ?",
                normalizedServiceType);
        return true;
    }

    /**
     * Upserts the config row for the payload's tenant, or for the current tenant when the payload
     * or its tenant id is null. Always returns true; failures surface as exceptions from the
     * permission check, validation or the database.
     */
    @Transactional
    public boolean saveConfig(SpeechRecognitionConfigDTO payload) {
        requirePermission(UPDATE_PERM, "无权修改语音识别配置");
        Long tenantId = resolveTenantId(payload == null ? null : payload.getTenantId());
        // Normalization also overlays the selected preset, so for a built-in preset it is the
        // preset's values, not the payload's, that get stored.
        SpeechRecognitionConfigDTO normalized = normalizeConfig(payload, tenantId);

        // on conflict (tenant_id) keeps one row per tenant, and created_at is set only on the
        // first insert. The service type is stored in its normalized form, which is what
        // findServicePreset later matches against.
        jdbcTemplate.update("""
                        insert into speech_recognition_config (
                          tenant_id,
                          service_type,
                          enabled,
                          base_url,
                          transcribe_path,
                          task_status_path,
                          file_field_name,
                          language,
                          response_format,
                          model,
                          prompt,
                          hotwords,
                          timestamp_granularities,
                          enable_speaker_diarization,
                          enable_speaker_identification,
                          enable_text_cleanup,
                          temperature,
                          api_key,
                          api_key_header,
                          connect_timeout_seconds,
                          read_timeout_seconds,
                          task_timeout_seconds,
                          task_poll_interval_millis,
                          created_at,
                          updated_at
                        )
                        values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, now(), now())
                        on conflict (tenant_id) do update
                        set service_type = excluded.service_type,
                            enabled = excluded.enabled,
                            base_url = excluded.base_url,
                            transcribe_path = excluded.transcribe_path,
                            task_status_path = excluded.task_status_path,
                            file_field_name = excluded.file_field_name,
                            language = excluded.language,
                            response_format = excluded.response_format,
                            model = excluded.model,
                            prompt = excluded.prompt,
                            hotwords = excluded.hotwords,
                            timestamp_granularities = excluded.timestamp_granularities,
                            enable_speaker_diarization = excluded.enable_speaker_diarization,
                            enable_speaker_identification = excluded.enable_speaker_identification,
                            enable_text_cleanup = excluded.enable_text_cleanup,
                            temperature = excluded.temperature,
                            api_key = excluded.api_key,
                            api_key_header = excluded.api_key_header,
                            connect_timeout_seconds = excluded.connect_timeout_seconds,
                            read_timeout_seconds = excluded.read_timeout_seconds,
                            task_timeout_seconds = excluded.task_timeout_seconds,
                            task_poll_interval_millis = excluded.task_poll_interval_millis,
                            updated_at = now()
                        """,
                tenantId,
                normalized.getServiceType(),
                normalized.isEnabled(),
                normalized.getBaseUrl(),
                normalized.getTranscribePath(),
                normalized.getTaskStatusPath(),
                normalized.getFileFieldName(),
                normalized.getLanguage(),
                normalized.getResponseFormat(),
                normalized.getModel(),
                normalized.getPrompt(),
                normalized.getHotwords(),
                normalized.getTimestampGranularities(),
                normalized.getEnableSpeakerDiarization(),
                normalized.getEnableSpeakerIdentification(),
                normalized.getEnableTextCleanup(),
                normalized.getTemperature(),
                normalized.getApiKey(),
                normalized.getApiKeyHeader(),
                normalized.getConnectTimeoutSeconds(),
                normalized.getReadTimeoutSeconds(),
                normalized.getTaskTimeoutSeconds(),
                normalized.getTaskPollIntervalMillis());
        return true;
    }

    /**
     * Resolves the config used at runtime, falling back in three steps: the tenant's own row, then
     * the global tenant 0 row, then hard-coded defaults. No permission is checked here. Example:
     * tenant 7 with no row and a global row of type X returns the global row with X's preset
     * applied, and its tenantId is 0, because the mapper takes the id from the row.
     */
    public SpeechRecognitionConfigDTO getEffectiveConfig(Long tenantId) {
        Long resolvedTenantId = tenantId == null ? resolveCurrentTenantId() : tenantId;
        if (resolvedTenantId == null) {
            resolvedTenantId = GLOBAL_TENANT_ID;
        }
        SpeechRecognitionConfigDTO tenantConfig = findConfig(resolvedTenantId);
        if (tenantConfig != null) {
            return applyServicePreset(tenantConfig);
        }
        // The comparison unboxes the Long, so it is numeric. When resolving for tenant 0, the
        // global row was already looked up above, and skipping this avoids querying it twice.
        if (resolvedTenantId != GLOBAL_TENANT_ID) {
            SpeechRecognitionConfigDTO globalConfig = findConfig(GLOBAL_TENANT_ID);
            if (globalConfig != null) {
                return applyServicePreset(globalConfig);
            }
        }
        // Defaults carry the resolved tenant id, type CUSTOM and no base URL, so the result can
        // hold a null base URL.
        return applyServicePreset(defaultConfig(resolvedTenantId));
    }

    /**
     * Builds a fresh DTO from the payload, defaulting blank strings and clamping numeric limits,
     * then overlays the chosen preset, then validates the URL. With a null payload the defaults
     * themselves are the source. They are enabled with no base URL, so saving a null payload under
     * CUSTOM fails validation.
     */
    private SpeechRecognitionConfigDTO normalizeConfig(SpeechRecognitionConfigDTO payload, Long tenantId) {
        SpeechRecognitionConfigDTO defaults = defaultConfig(tenantId);
        SpeechRecognitionConfigDTO config = payload == null ? defaults : payload;
        SpeechRecognitionConfigDTO normalized = new SpeechRecognitionConfigDTO();
        // The tenant id always comes from the resolved argument, never straight from the payload
        // field.
        normalized.setTenantId(tenantId);
        normalized.setServiceType(defaultIfBlank(config.getServiceType(), defaults.getServiceType()));
        normalized.setEnabled(config.isEnabled());
        normalized.setBaseUrl(defaultIfBlank(config.getBaseUrl(), defaults.getBaseUrl()));
        normalized.setTranscribePath(defaultIfBlank(config.getTranscribePath(), defaults.getTranscribePath()));
        normalized.setTaskStatusPath(defaultIfBlank(config.getTaskStatusPath(), defaults.getTaskStatusPath()));
        // The upload field name is fixed to file here, in both row mappers, in the overlay and in
        // custom service normalization; any client value for it is ignored.
        normalized.setFileFieldName("file");
        // Language, model, prompt, hotwords and timestamp granularities get no defaults. A blank
        // value becomes null, which lets a custom preset's value fill in during the overlay.
        normalized.setLanguage(trimToNull(config.getLanguage()));
        normalized.setResponseFormat(defaultIfBlank(config.getResponseFormat(), defaults.getResponseFormat()));
        normalized.setModel(trimToNull(config.getModel()));
        normalized.setPrompt(trimToNull(config.getPrompt()));
        normalized.setHotwords(trimToNull(config.getHotwords()));
        normalized.setTimestampGranularities(trimToNull(config.getTimestampGranularities()));
        // The three flags and temperature pass through unchanged, null included. Null marks them
        // as unset, so a custom preset can supply them.
        normalized.setEnableSpeakerDiarization(config.getEnableSpeakerDiarization());
        normalized.setEnableSpeakerIdentification(config.getEnableSpeakerIdentification());
        normalized.setEnableTextCleanup(config.getEnableTextCleanup());
        normalized.setTemperature(config.getTemperature());
        normalized.setApiKey(trimToNull(config.getApiKey()));
        normalized.setApiKeyHeader(defaultIfBlank(config.getApiKeyHeader(), defaults.getApiKeyHeader()));
        // clamp replaces zero or a negative value with the default and pins the rest into range.
        // Examples: connect 500 becomes 120, connect 0 becomes 10, and a poll interval of 100
        // becomes 300.
        normalized.setConnectTimeoutSeconds(clamp(config.getConnectTimeoutSeconds(), 1, 120, defaults.getConnectTimeoutSeconds()));
        normalized.setReadTimeoutSeconds(clamp(config.getReadTimeoutSeconds(), 1, 1800, defaults.getReadTimeoutSeconds()));
        normalized.setTaskTimeoutSeconds(clamp(config.getTaskTimeoutSeconds(), 1, 1800, defaults.getTaskTimeoutSeconds()));
        normalized.setTaskPollIntervalMillis(clamp(config.getTaskPollIntervalMillis(), 300, 60000, defaults.getTaskPollIntervalMillis()));
        // The overlay runs before validation, so for a built-in preset the preset's base URL is
        // the one checked. For a built-in preset the timeouts are replaced with the preset's
        // stored values, which bypass the clamping above.
        applyServicePreset(normalized);
        // A disabled config may be saved with no base URL or an invalid one; only an enabled
        // config must carry an absolute http or https URL.
        if (normalized.isEnabled()) {
            validateBaseUrl(normalized.getBaseUrl());
        }
        return normalized;
    }

    /**
     * Hard-coded fallback, used when no row exists and as the source of defaults during
     * normalization. Base URL and api key are explicitly null, and model, prompt, hotwords, the
     * flags and temperature are not set here.
     */
    private SpeechRecognitionConfigDTO defaultConfig(Long tenantId) {
        SpeechRecognitionConfigDTO config = new SpeechRecognitionConfigDTO();
        config.setTenantId(tenantId);
        config.setServiceType(DEFAULT_SERVICE_TYPE);
        config.setEnabled(true);
        config.setBaseUrl(null);
        config.setTranscribePath("/v1/audio/transcriptions");
        config.setTaskStatusPath("/v1/tasks/{task_id}");
        config.setFileFieldName("file");
        config.setLanguage(null);
        config.setResponseFormat("json");
        config.setApiKey(null);
        config.setApiKeyHeader("X-API-Key");
        config.setConnectTimeoutSeconds(10L);
        config.setReadTimeoutSeconds(300L);
        config.setTaskTimeoutSeconds(300L);
        config.setTaskPollIntervalMillis(1500L);
        return config;
    }

    /**
     * Returns the tenant's single row, or null if there is none. A null id returns null without
     * querying. limit 1 matches the one-row-per-tenant rule that the upsert's conflict target
     * relies on.
     */
    private SpeechRecognitionConfigDTO findConfig(Long tenantId) {
        if (tenantId == null) {
            return null;
        }
        List<SpeechRecognitionConfigDTO> rows = jdbcTemplate.query("""
                        select tenant_id,
                               service_type,
                               enabled,
                               base_url,
                               transcribe_path,
                               task_status_path,
                               file_field_name,
                               language,
                               response_format,
                               model,
                               prompt,
                               hotwords,
                               timestamp_granularities,
                               enable_speaker_diarization,
                               enable_speaker_identification,
                               enable_text_cleanup,
                               temperature,
                               api_key,
                               api_key_header,
                               connect_timeout_seconds,
                               read_timeout_seconds,
                               task_timeout_seconds,
                               task_poll_interval_millis
                        from speech_recognition_config
                        where tenant_id = ?
                        limit 1
                        """,
                configRowMapper(), tenantId);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Looks up the preset to overlay. Only enabled rows count, so disabling a preset leaves
     * configs that reference it with their own values. A blank or CUSTOM type returns null without
     * a query.
     */
    private SpeechRecognitionServiceDTO findServicePreset(String serviceType) {
        String normalizedServiceType = trimToNull(serviceType);
        if (normalizedServiceType == null || DEFAULT_SERVICE_TYPE.equalsIgnoreCase(normalizedServiceType)) {
            return null;
        }
        List<SpeechRecognitionServiceDTO> rows = jdbcTemplate.query("""
                        select service_type,
                               service_name,
                               built_in,
                               enabled,
                               base_url,
                               transcribe_path,
                               task_status_path,
                               file_field_name,
                               language,
                               response_format,
                               model,
                               prompt,
                               hotwords,
                               timestamp_granularities,
                               enable_speaker_diarization,
                               enable_speaker_identification,
                               enable_text_cleanup,
                               temperature,
                               api_key,
                               api_key_header,
                               connect_timeout_seconds,
                               read_timeout_seconds,
                               task_timeout_seconds,
                               task_poll_interval_millis,
                               sort_order
                        from speech_recognition_service
                        where service_type = ?
                          and enabled = true
                        limit 1
                        """,
                serviceRowMapper(), normalizedServiceType);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Same lookup as findServicePreset, but it ignores the enabled flag. The save and delete
     * guards use it so that a disabled built-in row is still found.
     */
    private SpeechRecognitionServiceDTO findAnyService(String serviceType) {
        String normalizedServiceType = trimToNull(serviceType);
        if (normalizedServiceType == null || DEFAULT_SERVICE_TYPE.equalsIgnoreCase(normalizedServiceType)) {
            return null;
        }
        List<SpeechRecognitionServiceDTO> rows = jdbcTemplate.query("""
                        select service_type,
                               service_name,
                               built_in,
                               enabled,
                               base_url,
                               transcribe_path,
                               task_status_path,
                               file_field_name,
                               language,
                               response_format,
                               model,
                               prompt,
                               hotwords,
                               timestamp_granularities,
                               enable_speaker_diarization,
                               enable_speaker_identification,
                               enable_text_cleanup,
                               temperature,
                               api_key,
                               api_key_header,
                               connect_timeout_seconds,
                               read_timeout_seconds,
                               task_timeout_seconds,
                               task_poll_interval_millis,
                               sort_order
                        from speech_recognition_service
                        where service_type = ?
                        limit 1
                        """,
                serviceRowMapper(), normalizedServiceType);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Mutates the config in place and returns it. With a built-in preset, every connection field,
     * including api key and timeouts, is overwritten by the preset. With a custom preset, only
     * blank strings and null flags are filled, and timeouts are never touched. Example: a blank
     * model under a custom preset with model M ends as M, while a model N stays N.
     */
    private SpeechRecognitionConfigDTO applyServicePreset(SpeechRecognitionConfigDTO config) {
        if (config == null) {
            return null;
        }
        // A blank service type becomes CUSTOM here, so a config read with a null type still
        // resolves to no preset.
        config.setServiceType(defaultIfBlank(config.getServiceType(), DEFAULT_SERVICE_TYPE));
        SpeechRecognitionServiceDTO preset = findServicePreset(config.getServiceType());
        if (preset == null) {
            return config;
        }
        boolean forcePreset = preset.isBuiltIn();
        config.setBaseUrl(forcePreset ? preset.getBaseUrl() : defaultIfBlank(config.getBaseUrl(), preset.getBaseUrl()));
        config.setTranscribePath(forcePreset ? preset.getTranscribePath() : defaultIfBlank(config.getTranscribePath(), preset.getTranscribePath()));
        config.setTaskStatusPath(forcePreset ? preset.getTaskStatusPath() : defaultIfBlank(config.getTaskStatusPath(), preset.getTaskStatusPath()));
        config.setFileFieldName("file");
        config.setLanguage(forcePreset ? preset.getLanguage() : defaultIfBlank(config.getLanguage(), preset.getLanguage()));
        config.setResponseFormat(forcePreset ? preset.getResponseFormat() : defaultIfBlank(config.getResponseFormat(), preset.getResponseFormat()));
        config.setModel(forcePreset ? preset.getModel() : defaultIfBlank(config.getModel(), preset.getModel()));
        config.setPrompt(forcePreset ? preset.getPrompt() : defaultIfBlank(config.getPrompt(), preset.getPrompt()));
        config.setHotwords(forcePreset ? preset.getHotwords() : defaultIfBlank(config.getHotwords(), preset.getHotwords()));
        config.setTimestampGranularities(forcePreset ? preset.getTimestampGranularities() : defaultIfBlank(config.getTimestampGranularities(), preset.getTimestampGranularities()));
        // Flags and temperature use a null check instead of defaultIfBlank, so an explicit false
        // or 0.0 on the config counts as set and survives a custom preset.
        if (forcePreset || config.getEnableSpeakerDiarization() == null) {
            config.setEnableSpeakerDiarization(preset.getEnableSpeakerDiarization());
        }
        if (forcePreset || config.getEnableSpeakerIdentification() == null) {
            config.setEnableSpeakerIdentification(preset.getEnableSpeakerIdentification());
        }
        if (forcePreset || config.getEnableTextCleanup() == null) {
            config.setEnableTextCleanup(preset.getEnableTextCleanup());
        }
        if (forcePreset || config.getTemperature() == null) {
            config.setTemperature(preset.getTemperature());
        }
        config.setApiKey(forcePreset ? preset.getApiKey() : defaultIfBlank(config.getApiKey(), preset.getApiKey()));
        config.setApiKeyHeader(forcePreset ? preset.getApiKeyHeader() : defaultIfBlank(config.getApiKeyHeader(), preset.getApiKeyHeader()));
        // Timeouts are read with getLong in the mappers, so they are never null. Only the built-in
        // branch copies them; a custom preset leaves the config's timeouts as they are.
        if (forcePreset) {
            config.setConnectTimeoutSeconds(preset.getConnectTimeoutSeconds());
            config.setReadTimeoutSeconds(preset.getReadTimeoutSeconds());
            config.setTaskTimeoutSeconds(preset.getTaskTimeoutSeconds());
            config.setTaskPollIntervalMillis(preset.getTaskPollIntervalMillis());
        }
        return config;
    }

    /**
     * Maps a config row. getLong reads SQL NULL as 0 for tenant id and the timeouts, while the
     * flags and temperature are read with getObject and cast, so NULL stays null. Paths and the
     * api key header are only trimmed, not defaulted, which leaves gaps for the preset overlay to
     * fill.
     */
    private RowMapper<SpeechRecognitionConfigDTO> configRowMapper() {
        return (resultSet, rowNum) -> {
            SpeechRecognitionConfigDTO dto = new SpeechRecognitionConfigDTO();
            dto.setTenantId(resultSet.getLong("tenant_id"));
            dto.setServiceType(defaultIfBlank(resultSet.getString("service_type"), DEFAULT_SERVICE_TYPE));
            dto.setEnabled(resultSet.getBoolean("enabled"));
            dto.setBaseUrl(trimToNull(resultSet.getString("base_url")));
            dto.setTranscribePath(trimToNull(resultSet.getString("transcribe_path")));
            dto.setTaskStatusPath(trimToNull(resultSet.getString("task_status_path")));
            dto.setFileFieldName("file");
            dto.setLanguage(trimToNull(resultSet.getString("language")));
            dto.setResponseFormat(defaultIfBlank(resultSet.getString("response_format"), "json"));
            dto.setModel(trimToNull(resultSet.getString("model")));
            dto.setPrompt(trimToNull(resultSet.getString("prompt")));
            dto.setHotwords(trimToNull(resultSet.getString("hotwords")));
            dto.setTimestampGranularities(trimToNull(resultSet.getString("timestamp_granularities")));
            dto.setEnableSpeakerDiarization((Boolean) resultSet.getObject("enable_speaker_diarization"));
            dto.setEnableSpeakerIdentification((Boolean) resultSet.getObject("enable_speaker_identification"));
            dto.setEnableTextCleanup((Boolean) resultSet.getObject("enable_text_cleanup"));
            dto.setTemperature((Double) resultSet.getObject("temperature"));
            dto.setApiKey(trimToNull(resultSet.getString("api_key")));
            dto.setApiKeyHeader(trimToNull(resultSet.getString("api_key_header")));
            dto.setConnectTimeoutSeconds(resultSet.getLong("connect_timeout_seconds"));
            dto.setReadTimeoutSeconds(resultSet.getLong("read_timeout_seconds"));
            dto.setTaskTimeoutSeconds(resultSet.getLong("task_timeout_seconds"));
            dto.setTaskPollIntervalMillis(resultSet.getLong("task_poll_interval_millis"));
            return dto;
        };
    }

    /**
     * Maps a preset row. Unlike configRowMapper, it defaults both paths, the response format and
     * the api key header, so a preset always carries these values into the overlay. The service
     * name is set after the type, so a blank name shows the type instead.
     */
    private RowMapper<SpeechRecognitionServiceDTO> serviceRowMapper() {
        return (resultSet, rowNum) -> {
            SpeechRecognitionServiceDTO dto = new SpeechRecognitionServiceDTO();
            dto.setServiceType(defaultIfBlank(resultSet.getString("service_type"), DEFAULT_SERVICE_TYPE));
            dto.setServiceName(defaultIfBlank(resultSet.getString("service_name"), dto.getServiceType()));
            dto.setBuiltIn(resultSet.getBoolean("built_in"));
            dto.setEnabled(resultSet.getBoolean("enabled"));
            dto.setBaseUrl(trimToNull(resultSet.getString("base_url")));
            dto.setTranscribePath(defaultIfBlank(resultSet.getString("transcribe_path"), "/v1/audio/transcriptions"));
            dto.setTaskStatusPath(defaultIfBlank(resultSet.getString("task_status_path"), "/v1/tasks/{task_id}"));
            dto.setFileFieldName("file");
            dto.setLanguage(trimToNull(resultSet.getString("language")));
            dto.setResponseFormat(defaultIfBlank(resultSet.getString("response_format"), "json"));
            dto.setModel(trimToNull(resultSet.getString("model")));
            dto.setPrompt(trimToNull(resultSet.getString("prompt")));
            dto.setHotwords(trimToNull(resultSet.getString("hotwords")));
            dto.setTimestampGranularities(trimToNull(resultSet.getString("timestamp_granularities")));
            dto.setEnableSpeakerDiarization((Boolean) resultSet.getObject("enable_speaker_diarization"));
            dto.setEnableSpeakerIdentification((Boolean) resultSet.getObject("enable_speaker_identification"));
            dto.setEnableTextCleanup((Boolean) resultSet.getObject("enable_text_cleanup"));
            dto.setTemperature((Double) resultSet.getObject("temperature"));
            dto.setApiKey(trimToNull(resultSet.getString("api_key")));
            dto.setApiKeyHeader(defaultIfBlank(resultSet.getString("api_key_header"), "X-API-Key"));
            dto.setConnectTimeoutSeconds(resultSet.getLong("connect_timeout_seconds"));
            dto.setReadTimeoutSeconds(resultSet.getLong("read_timeout_seconds"));
            dto.setTaskTimeoutSeconds(resultSet.getLong("task_timeout_seconds"));
            dto.setTaskPollIntervalMillis(resultSet.getLong("task_poll_interval_millis"));
            // getInt reads SQL NULL as 0.
            dto.setSortOrder(resultSet.getInt("sort_order"));
            return dto;
        };
    }

    /**
     * Validates and rebuilds a custom preset from user input. A null payload or a blank name is
     * rejected. The type is normalized or generated, built_in and enabled are forced to false and
     * true, and numeric limits are clamped as for tenant configs. Unlike normalizeConfig, the base
     * URL may be empty and is checked only when present.
     */
    private SpeechRecognitionServiceDTO normalizeCustomService(SpeechRecognitionServiceDTO payload) {
        if (payload == null) {
            throw new BusinessException("语音服务不能为空");
        }
        String serviceName = trimToNull(payload.getServiceName());
        if (serviceName == null) {
            throw new BusinessException("请输入语音服务名称");
        }
        // Only the string and timeout defaults of this fallback config are used; its tenant id
        // plays no part here.
        SpeechRecognitionConfigDTO defaults = defaultConfig(GLOBAL_TENANT_ID);
        SpeechRecognitionServiceDTO normalized = new SpeechRecognitionServiceDTO();
        normalized.setServiceType(normalizeCustomServiceType(payload.getServiceType()));
        normalized.setServiceName(serviceName);
        normalized.setBuiltIn(false);
        normalized.setEnabled(true);
        normalized.setBaseUrl(defaultIfBlank(payload.getBaseUrl(), defaults.getBaseUrl()));
        normalized.setTranscribePath(defaultIfBlank(payload.getTranscribePath(), defaults.getTranscribePath()));
        normalized.setTaskStatusPath(defaultIfBlank(payload.getTaskStatusPath(), defaults.getTaskStatusPath()));
        normalized.setFileFieldName("file");
        normalized.setLanguage(trimToNull(payload.getLanguage()));
        normalized.setResponseFormat(defaultIfBlank(payload.getResponseFormat(), defaults.getResponseFormat()));
        normalized.setModel(trimToNull(payload.getModel()));
        normalized.setPrompt(trimToNull(payload.getPrompt()));
        normalized.setHotwords(trimToNull(payload.getHotwords()));
        normalized.setTimestampGranularities(trimToNull(payload.getTimestampGranularities()));
        normalized.setEnableSpeakerDiarization(payload.getEnableSpeakerDiarization());
        normalized.setEnableSpeakerIdentification(payload.getEnableSpeakerIdentification());
        normalized.setEnableTextCleanup(payload.getEnableTextCleanup());
        normalized.setTemperature(payload.getTemperature());
        normalized.setApiKey(trimToNull(payload.getApiKey()));
        normalized.setApiKeyHeader(defaultIfBlank(payload.getApiKeyHeader(), defaults.getApiKeyHeader()));
        normalized.setConnectTimeoutSeconds(clamp(payload.getConnectTimeoutSeconds(), 1, 120, defaults.getConnectTimeoutSeconds()));
        normalized.setReadTimeoutSeconds(clamp(payload.getReadTimeoutSeconds(), 1, 1800, defaults.getReadTimeoutSeconds()));
        normalized.setTaskTimeoutSeconds(clamp(payload.getTaskTimeoutSeconds(), 1, 1800, defaults.getTaskTimeoutSeconds()));
        normalized.setTaskPollIntervalMillis(clamp(payload.getTaskPollIntervalMillis(), 300, 60000, defaults.getTaskPollIntervalMillis()));
        // A null or non-positive sort order becomes 100: 0 or -3 give 100, while 5 stays 5.
        normalized.setSortOrder(payload.getSortOrder() == null || payload.getSortOrder() <= 0 ? 100 : payload.getSortOrder());
        if (StringUtils.hasText(normalized.getBaseUrl())) {
            validateBaseUrl(normalized.getBaseUrl());
        }
        return normalized;
    }

    /**
     * Produces the stored key for a custom preset. A blank or CUSTOM value yields CUSTOM_ followed
     * by an upper-case UUID with its dashes removed, 39 characters in all. Otherwise the value is
     * upper-cased, every character outside A-Z, 0-9, underscore and dash becomes an underscore,
     * and CUSTOM_ is prefixed if missing. Examples: my asr becomes MY_ASR and then CUSTOM_MY_ASR,
     * custom_x stays CUSTOM_X, and custom-x becomes CUSTOM_CUSTOM-X. Results longer than 64
     * characters are cut to 64.
     */
    private String normalizeCustomServiceType(String serviceType) {
        String normalized = trimToNull(serviceType);
        if (normalized == null || DEFAULT_SERVICE_TYPE.equalsIgnoreCase(normalized)) {
            return "CUSTOM_" + UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
        }
        // Locale.ROOT keeps upper-casing independent of the server's default locale.
        normalized = normalized.trim().toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9_-]", "_");
        if (!normalized.startsWith("CUSTOM_")) {
            normalized = "CUSTOM_" + normalized;
        }
        return normalized.length() > 64 ? normalized.substring(0, 64) : normalized;
    }

    /**
     * Accepts only absolute URIs whose scheme is http or https, in any letter case. The blank
     * check sits outside the try, so it keeps its own message. URI.create throws on malformed
     * syntax, and the explicit IllegalArgumentException covers relative URIs and other schemes;
     * the catch turns both into the same format error. So a value with no scheme, or with an ftp
     * scheme, gets the format message.
     */
    private void validateBaseUrl(String baseUrl) {
        if (!StringUtils.hasText(baseUrl)) {
            throw new BusinessException("语音识别服务地址不能为空");
        }
        try {
            URI uri = URI.create(baseUrl);
            if (!uri.isAbsolute() || uri.getScheme() == null
                    || !Set.of("http", "https").contains(uri.getScheme().toLowerCase())) {
                throw new IllegalArgumentException();
            }
        } catch (Exception exception) {
            throw new BusinessException("语音识别服务地址格式不正确");
        }
    }

    /**
     * An explicit id is used as given; only null falls back to the tenant from the security
     * context.
     */
    private Long resolveTenantId(Long tenantId) {
        return tenantId == null ? resolveCurrentTenantId() : tenantId;
    }

    /**
     * Never returns null: a missing provider, a null id or any exception from the provider all
     * yield the global tenant 0.
     */
    private Long resolveCurrentTenantId() {
        if (tenantProvider == null) {
            return GLOBAL_TENANT_ID;
        }
        try {
            Long tenantId = tenantProvider.getCurrentTenantId();
            return tenantId == null ? GLOBAL_TENANT_ID : tenantId;
        } catch (Exception ignored) {
            return GLOBAL_TENANT_ID;
        }
    }

    /**
     * Throws UnauthorizedException with the given message when the current user lacks the
     * permission; every caller invokes it before touching the database.
     */
    private void requirePermission(String perm, String message) {
        if (!permissionService.hasPermi(perm)) {
            throw new UnauthorizedException(message);
        }
    }

    /**
     * Returns the trimmed value, not the original: "  json " gives json, while null, empty or
     * whitespace-only input gives defaultValue, which may itself be null.
     */
    private String defaultIfBlank(String value, String defaultValue) {
        String trimmed = trimToNull(value);
        return trimmed == null ? defaultValue : trimmed;
    }

    /**
     * Whitespace-only strings count as empty, so both "   " and "" become null.
     */
    private String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Non-positive input means unset and returns defaultValue unchanged; any other value is pinned
     * to [min, max]. With min 1 and max 1800: 0 gives the default, 900 stays 900, and 5000 gives
     * 1800. The default itself is not range-checked.
     */
    private long clamp(long value, long min, long max, long defaultValue) {
        if (value <= 0) {
            return defaultValue;
        }
        return Math.max(min, Math.min(max, value));
    }
}
