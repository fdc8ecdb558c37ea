package com.raldavel.crm.dto.profile;

/**
 * ProfileMapper 的结果类型（该映射器尚无语句与调用方）。
 */
public class ProfileOverviewDTO {
}
