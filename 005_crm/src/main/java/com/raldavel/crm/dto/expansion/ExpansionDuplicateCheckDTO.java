/*
 * Reports whether a checked employee number or channel name already exists, with a message for the
 * duplicate case.
 */
package com.raldavel.crm.dto.expansion;

/**
 * 重复校验结果（售前拓展工号、渠道名称）。
 */
public class ExpansionDuplicateCheckDTO {

    /**
     * This is a primitive boolean, so a bean made with the no-arg constructor reports false until
     * it is set.
     */
    private boolean duplicate;

    /** 重复时的提示 */
    private String message;

    public ExpansionDuplicateCheckDTO() {
    }

    public ExpansionDuplicateCheckDTO(boolean duplicate,
                                      String message) {
        this.duplicate = duplicate;
        this.message = message;
    }

    public boolean isDuplicate() {
        return duplicate;
    }

    public void setDuplicate(boolean duplicate) {
        this.duplicate = duplicate;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
