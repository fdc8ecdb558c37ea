package com.garmeria.dto;

import lombok.Data;

/**
 * One page of a list: total count and the records.
 */
@Data
public class PageResult<T> {
    private long total;
    private T records;
}
