/*
 * Bundles the dropdown option lists the expansion management page needs: industry, stage, intent
 * level and province, each a list of label and value pairs. It can be built empty and filled
 * through setters, or built at once through the four-argument constructor.
 */
package com.raldavel.crm.dto.expansion;

import java.util.List;

/**
 * 拓展管理页面元数据（各下拉选项）。
 */
public class ExpansionMetaDTO {

    /** 行业 */
    private List<DictOptionDTO> industryOptions;

    /** 拓展阶段 */
    private List<DictOptionDTO> stageOptions;

    /** 意向等级 */
    private List<DictOptionDTO> intentLevelOptions;

    /** 省份 */
    private List<DictOptionDTO> provinceOptions;

    /**
     * Leaves all four lists null, unlike the item DTOs, which start with empty lists.
     */
    public ExpansionMetaDTO() {
    }

    /**
     * Arguments are stored as given, with no copying or null checks, in the order industry, stage,
     * intent level, province. All four share one type, so swapping two would compile but mislabel
     * the options.
     */
    public ExpansionMetaDTO(List<DictOptionDTO> industryOptions,
                            List<DictOptionDTO> stageOptions,
                            List<DictOptionDTO> intentLevelOptions,
                            List<DictOptionDTO> provinceOptions) {
        this.industryOptions = industryOptions;
        this.stageOptions = stageOptions;
        this.intentLevelOptions = intentLevelOptions;
        this.provinceOptions = provinceOptions;
    }

    public List<DictOptionDTO> getIndustryOptions() {
        return industryOptions;
    }

    public void setIndustryOptions(List<DictOptionDTO> industryOptions) {
        this.industryOptions = industryOptions;
    }

    public List<DictOptionDTO> getStageOptions() {
        return stageOptions;
    }

    public void setStageOptions(List<DictOptionDTO> stageOptions) {
        this.stageOptions = stageOptions;
    }

    public List<DictOptionDTO> getIntentLevelOptions() {
        return intentLevelOptions;
    }

    public void setIntentLevelOptions(List<DictOptionDTO> intentLevelOptions) {
        this.intentLevelOptions = intentLevelOptions;
    }

    public List<DictOptionDTO> getProvinceOptions() {
        return provinceOptions;
    }

    public void setProvinceOptions(List<DictOptionDTO> provinceOptions) {
        this.provinceOptions = provinceOptions;
    }
}
