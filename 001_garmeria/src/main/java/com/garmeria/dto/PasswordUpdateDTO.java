/*
 * Old and new password of a change request. Both fields are write-only to Jackson, so they are
 * read from request JSON but never written back out.
 */
package com.garmeria.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

/**
 * Change of the current user's password.
 */
@Data
public class PasswordUpdateDTO {
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String oldPassword;
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String newPassword;
}
