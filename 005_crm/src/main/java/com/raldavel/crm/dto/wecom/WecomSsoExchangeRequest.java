/*
 * Request body carrying one single-sign-on ticket to exchange; validation rejects a blank ticket.
 */
package com.raldavel.crm.dto.wecom;

import jakarta.validation.constraints.NotBlank;

public class WecomSsoExchangeRequest {

    @NotBlank(message = "免登录票据不能为空")
    private String ticket;

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }
}
