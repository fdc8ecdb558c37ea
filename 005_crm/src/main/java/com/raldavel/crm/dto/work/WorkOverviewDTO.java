/*
 * Data for the work dashboard: today's date, whether a report exists for today and its ID,
 * check-in counts for today and for the month, the month's report count, and the first page of
 * recent history. It only holds values computed elsewhere.
 */
package com.raldavel.crm.dto.work;

/**
 * 工作台总览DTO
 */
public class WorkOverviewDTO {

    /**
     * 今天（yyyy-MM-dd）
     */
    private String today;

    /**
     * 今日日报是否已提交
     */
    private boolean todayReportSubmitted;

    /**
     * 今日日报 ID
     */
    private Long todayReportId;

    /**
     * 今日打卡次数
     */
    private int todayCheckInCount;

    /**
     * 本月打卡次数
     */
    private int monthCheckInCount;

    /**
     * 本月日报数
     */
    private int monthReportCount;

    /**
     * 最近的工作历史（第一页）
     */
    private WorkHistoryPageDTO history;

    public String getToday() {
        return today;
    }

    public void setToday(String today) {
        this.today = today;
    }

    /**
     * This flag is primitive and reads false until set, while todayReportId is boxed and stays
     * null until set.
     */
    public boolean isTodayReportSubmitted() {
        return todayReportSubmitted;
    }

    public void setTodayReportSubmitted(boolean todayReportSubmitted) {
        this.todayReportSubmitted = todayReportSubmitted;
    }

    public Long getTodayReportId() {
        return todayReportId;
    }

    public void setTodayReportId(Long todayReportId) {
        this.todayReportId = todayReportId;
    }

    /**
     * The counts are primitive ints, so a count that was never set reads the same as zero.
     */
    public int getTodayCheckInCount() {
        return todayCheckInCount;
    }

    public void setTodayCheckInCount(int todayCheckInCount) {
        this.todayCheckInCount = todayCheckInCount;
    }

    public int getMonthCheckInCount() {
        return monthCheckInCount;
    }

    public void setMonthCheckInCount(int monthCheckInCount) {
        this.monthCheckInCount = monthCheckInCount;
    }

    public int getMonthReportCount() {
        return monthReportCount;
    }

    public void setMonthReportCount(int monthReportCount) {
        this.monthReportCount = monthReportCount;
    }

    /**
     * Reuses WorkHistoryPageDTO, so the dashboard and the paged history share one shape.
     */
    public WorkHistoryPageDTO getHistory() {
        return history;
    }

    public void setHistory(WorkHistoryPageDTO history) {
        this.history = history;
    }
}
