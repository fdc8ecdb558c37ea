/*
 * Wraps the text produced by transcribing speech for a daily report.
 */
package com.raldavel.crm.dto.work;

/**
 * 日报语音转写结果
 */
public class WorkSpeechTranscriptionDTO {

    /**
     * 转写文本
     */
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
