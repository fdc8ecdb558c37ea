/*
 * Carries one year's business-calendar status as a mutable bean of boxed fields, filled through
 * setters and read through getters. Every field starts as null and no setter checks or derives
 * anything, so the day counts are not kept consistent with each other or with the flags; whoever
 * fills the object decides those relations.
 */
package com.raldavel.crm.dto.dashboardanalytics;

import java.time.OffsetDateTime;

public class BusinessCalendarStatusDTO {
    /**
     * Boxed Integer, so a reader must treat null as not set rather than as a year value.
     */
    private Integer year;
    private Boolean synced;
    /**
     * Independent of synced: the bean allows any combination of the two flags, including null, so
     * readers should test each with Boolean.TRUE.equals rather than unboxing.
     */
    private Boolean complete;
    private Integer totalDays;
    private Integer expectedDays;
    private Integer holidayDays;
    private Integer restDays;
    private Integer makeupWorkdayDays;
    private Integer workdayDays;
    /**
     * The OffsetDateTime keeps whatever zone offset it was set with, and it stays null until a
     * value is assigned.
     */
    private OffsetDateTime lastSyncedAt;

    public Integer getYear() {
        return year;
    }

    public void setYear(Integer year) {
        this.year = year;
    }

    public Boolean getSynced() {
        return synced;
    }

    public void setSynced(Boolean synced) {
        this.synced = synced;
    }

    public Boolean getComplete() {
        return complete;
    }

    public void setComplete(Boolean complete) {
        this.complete = complete;
    }

    public Integer getTotalDays() {
        return totalDays;
    }

    public void setTotalDays(Integer totalDays) {
        this.totalDays = totalDays;
    }

    public Integer getExpectedDays() {
        return expectedDays;
    }

    public void setExpectedDays(Integer expectedDays) {
        this.expectedDays = expectedDays;
    }

    public Integer getHolidayDays() {
        return holidayDays;
    }

    public void setHolidayDays(Integer holidayDays) {
        this.holidayDays = holidayDays;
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

    public OffsetDateTime getLastSyncedAt() {
        return lastSyncedAt;
    }

    public void setLastSyncedAt(OffsetDateTime lastSyncedAt) {
        this.lastSyncedAt = lastSyncedAt;
    }
}
