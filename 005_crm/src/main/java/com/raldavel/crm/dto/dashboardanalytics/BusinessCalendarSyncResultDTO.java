/*
 * Holds the counts and timestamp reported for one year's business-calendar sync as a plain mutable
 * bean. All fields are boxed and default to null, and the setters store values unchecked, so any
 * relation between the day totals depends entirely on the code that fills them.
 */
package com.raldavel.crm.dto.dashboardanalytics;

import java.time.OffsetDateTime;

public class BusinessCalendarSyncResultDTO {
    /**
     * Unboxing any field here throws NullPointerException if its setter was never called.
     */
    private Integer year;
    private Integer totalDays;
    private Integer holidayDays;
    /**
     * Kept as its own count beside holidayDays; nothing here requires it to be a subset of that
     * total or to stay below it.
     */
    private Integer legalHolidayDays;
    private Integer restDays;
    private Integer makeupWorkdayDays;
    private Integer workdayDays;
    private OffsetDateTime syncedAt;

    public Integer getYear() {
        return year;
    }

    public void setYear(Integer year) {
        this.year = year;
    }

    public Integer getTotalDays() {
        return totalDays;
    }

    public void setTotalDays(Integer totalDays) {
        this.totalDays = totalDays;
    }

    public Integer getHolidayDays() {
        return holidayDays;
    }

    public void setHolidayDays(Integer holidayDays) {
        this.holidayDays = holidayDays;
    }

    public Integer getLegalHolidayDays() {
        return legalHolidayDays;
    }

    public void setLegalHolidayDays(Integer legalHolidayDays) {
        this.legalHolidayDays = legalHolidayDays;
    }

    public Integer getRestDays() {
        return restDays;
    }

    public void setRestDays(Integer restDays) {
        this.restDays = restDays;
    }

    public Integer getMakeupWorkdayDays() {
        return makeupWorkdayDays;
    }

    public void setMakeupWorkdayDays(Integer makeupWorkdayDays) {
        this.makeupWorkdayDays = makeupWorkdayDays;
    }

    public Integer getWorkdayDays() {
        return workdayDays;
    }

    public void setWorkdayDays(Integer workdayDays) {
        this.workdayDays = workdayDays;
    }

    public OffsetDateTime getSyncedAt() {
        return syncedAt;
    }

    public void setSyncedAt(OffsetDateTime syncedAt) {
        this.syncedAt = syncedAt;
    }
}
