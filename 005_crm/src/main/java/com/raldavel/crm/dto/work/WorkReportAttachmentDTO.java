/*
 * Describes one file attached to a daily report: the name it is stored under, the name the user
 * gave it, its access URL, its size and its content type.
 */
package com.raldavel.crm.dto.work;

/**
 * 日报附件DTO
 */
public class WorkReportAttachmentDTO {

    /**
     * 存储文件名
     */
    private String fileName;

    /**
     * 原始文件名
     */
    private String originalName;

    /**
     * 访问地址
     */
    private String url;

    /**
     * 文件大小（字节）
     */
    private Long size;

    /**
     * 文件类型
     */
    private String contentType;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Kept apart from fileName so the name users see survives whatever name storage gives the
     * file.
     */
    public String getOriginalName() {
        return originalName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * A boxed Long byte count, so an unknown size is null rather than 0.
     */
    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
