package com.garmeria.dto;

import lombok.Data;

/**
 * Acknowledgement of an ingested log.
 */
@Data
public class OpenLogIngestResponse {
    private Long id;
}
