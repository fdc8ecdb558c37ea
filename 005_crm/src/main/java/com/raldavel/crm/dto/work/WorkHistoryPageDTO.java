/*
 * One page of work-history entries, with the total across all pages and the page number and size
 * used. total counts every matching record, not just the items here. For example, 45 records at
 * size 20 give 3 pages.
 */
package com.raldavel.crm.dto.work;

import java.util.List;

/**
 * 工作历史分页DTO
 */
public class WorkHistoryPageDTO {

    /**
     * 当前页记录
     */
    private List<WorkHistoryItemDTO> items;

    /**
     * 记录总数
     */
    private long total;

    /**
     * 当前页码
     */
    private int page;

    /**
     * 每页条数
     */
    private int size;

    public List<WorkHistoryItemDTO> getItems() {
        return items;
    }

    public void setItems(List<WorkHistoryItemDTO> items) {
        this.items = items;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
