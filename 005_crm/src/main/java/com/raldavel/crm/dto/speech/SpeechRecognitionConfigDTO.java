/*
 * Collects the settings for calling a speech-to-text service for one tenant: base URL and paths,
 * upload field name, request options such as language, model, prompt and hotwords, feature
 * toggles, credentials, and timing limits. The primitive fields (enabled and the four timing
 * values) default to false or 0 when unset, while the object fields start null, so a reader of the
 * Boolean toggles and temperature must handle null as unset. Timeouts are in seconds and the poll
 * interval is in milliseconds, so each needs its own unit when converted to a Duration.
 */
package com.raldavel.crm.dto.speech;

/**
 * 语音识别配置DTO（tenantId 为 0 表示全局配置）
 */
public class SpeechRecognitionConfigDTO {

    /**
     * 租户ID
     */
    private Long tenantId;

    /**
     * 服务类型
     */
    private String serviceType;

    /**
     * 是否启用
     */
    private boolean enabled;

    /**
     * 服务地址
     */
    private String baseUrl;

    /**
     * 转写接口路径
     */
    private String transcribePath;

    /**
     * 任务状态接口路径
     */
    private String taskStatusPath;

    /**
     * 音频文件字段名
     */
    private String fileFieldName;

    /**
     * 语言
     */
    private String language;

    /**
     * 返回格式
     */
    private String responseFormat;

    /**
     * 模型
     */
    private String model;

    /**
     * 提示词
     */
    private String prompt;

    /**
     * 热词
     */
    private String hotwords;

    /**
     * 时间戳粒度（逗号分隔）
     */
    private String timestampGranularities;

    /**
     * 说话人分离
     */
    private Boolean enableSpeakerDiarization;

    /**
     * 说话人识别
     */
    private Boolean enableSpeakerIdentification;

    /**
     * 文本清理
     */
    private Boolean enableTextCleanup;

    /**
     * 采样温度
     */
    private Double temperature;

    /**
     * API Key
     */
    private String apiKey;

    /**
     * API Key 请求头
     */
    private String apiKeyHeader;

    /**
     * 连接超时（秒）
     */
    private long connectTimeoutSeconds;

    /**
     * 读取超时（秒）
     */
    private long readTimeoutSeconds;

    /**
     * 任务超时（秒）
     */
    private long taskTimeoutSeconds;

    /**
     * 任务轮询间隔（毫秒）
     */
    private long taskPollIntervalMillis;

    /**
     * tenantId is a Long, so besides 0 it can also be null, which is a different state from the 0
     * global marker.
     */
    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    /**
     * enabled is primitive, so a freshly constructed config reads as disabled.
     */
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * baseUrl and the two paths are stored as separate strings; this class does not join them, so
     * the slash at each join depends on the values set.
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getTranscribePath() {
        return transcribePath;
    }

    public void setTranscribePath(String transcribePath) {
        this.transcribePath = transcribePath;
    }

    public String getTaskStatusPath() {
        return taskStatusPath;
    }

    public void setTaskStatusPath(String taskStatusPath) {
        this.taskStatusPath = taskStatusPath;
    }

    public String getFileFieldName() {
        return fileFieldName;
    }

    public void setFileFieldName(String fileFieldName) {
        this.fileFieldName = fileFieldName;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getResponseFormat() {
        return responseFormat;
    }

    public void setResponseFormat(String responseFormat) {
        this.responseFormat = responseFormat;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public String getHotwords() {
        return hotwords;
    }

    public void setHotwords(String hotwords) {
        this.hotwords = hotwords;
    }

    /**
     * Holds several values in one string separated by commas, so a reader must split it; this
     * class does no splitting or trimming.
     */
    public String getTimestampGranularities() {
        return timestampGranularities;
    }

    public void setTimestampGranularities(String timestampGranularities) {
        this.timestampGranularities = timestampGranularities;
    }

    /**
     * The three feature toggles are Boolean wrappers, so each can be true, false or null when
     * unset.
     */
    public Boolean getEnableSpeakerDiarization() {
        return enableSpeakerDiarization;
    }

    public void setEnableSpeakerDiarization(Boolean enableSpeakerDiarization) {
        this.enableSpeakerDiarization = enableSpeakerDiarization;
    }

    public Boolean getEnableSpeakerIdentification() {
        return enableSpeakerIdentification;
    }

    public void setEnableSpeakerIdentification(Boolean enableSpeakerIdentification) {
        this.enableSpeakerIdentification = enableSpeakerIdentification;
    }

    public Boolean getEnableTextCleanup() {
        return enableTextCleanup;
    }

    public void setEnableTextCleanup(Boolean enableTextCleanup) {
        this.enableTextCleanup = enableTextCleanup;
    }

    /**
     * temperature is a nullable Double with no range check here.
     */
    public Double getTemperature() {
        return temperature;
    }

    public void setTemperature(Double temperature) {
        this.temperature = temperature;
    }

    /**
     * Returns the API key exactly as stored, with no masking.
     */
    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * apiKeyHeader has no default in this class, so it stays null until set.
     */
    public String getApiKeyHeader() {
        return apiKeyHeader;
    }

    public void setApiKeyHeader(String apiKeyHeader) {
        this.apiKeyHeader = apiKeyHeader;
    }

    /**
     * connectTimeoutSeconds and readTimeoutSeconds default to 0, so a reader cannot tell an unset
     * value from an explicit zero.
     */
    public long getConnectTimeoutSeconds() {
        return connectTimeoutSeconds;
    }

    public void setConnectTimeoutSeconds(long connectTimeoutSeconds) {
        this.connectTimeoutSeconds = connectTimeoutSeconds;
    }

    public long getReadTimeoutSeconds() {
        return readTimeoutSeconds;
    }

    public void setReadTimeoutSeconds(long readTimeoutSeconds) {
        this.readTimeoutSeconds = readTimeoutSeconds;
    }

    /**
     * taskTimeoutSeconds is in seconds while taskPollIntervalMillis is in milliseconds. For
     * example, a 60-second timeout with a 2000-millisecond interval leaves room for 60 × 1000 /
     * 2000 = 30 intervals.
     */
    public long getTaskTimeoutSeconds() {
        return taskTimeoutSeconds;
    }

    public void setTaskTimeoutSeconds(long taskTimeoutSeconds) {
        this.taskTimeoutSeconds = taskTimeoutSeconds;
    }

    /**
     * Like the timeouts, the poll interval defaults to 0 when never set.
     */
    public long getTaskPollIntervalMillis() {
        return taskPollIntervalMillis;
    }

    public void setTaskPollIntervalMillis(long taskPollIntervalMillis) {
        this.taskPollIntervalMillis = taskPollIntervalMillis;
    }
}
