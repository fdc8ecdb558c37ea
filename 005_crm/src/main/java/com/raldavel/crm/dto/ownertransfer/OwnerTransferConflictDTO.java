/*
 * Carries one sales expansion conflict entry as two plain strings, an employee number and a
 * candidate name, both null until set.
 */
package com.raldavel.crm.dto.ownertransfer;

/**
 * 销售拓展归属转移冲突DTO
 */
public class OwnerTransferConflictDTO {

    /** 工号 */
    private String employeeNo;

    /** 候选人姓名 */
    private String candidateName;

    public String getEmployeeNo() { return employeeNo; }
    public void setEmployeeNo(String employeeNo) { this.employeeNo = employeeNo; }

    public String getCandidateName() { return candidateName; }
    public void setCandidateName(String candidateName) { this.candidateName = candidateName; }
}
