/*
 * Admin endpoints under /sys/api/admin/user-data-scope that manage which data a viewer user may
 * see. They list users, grants and project-ownership locations, read and save a viewer's
 * assignment for one resource type, and delete a single grant. Each method forwards to
 * UserDataScopeAdminService and wraps the result in ApiResponse.success. An assignment is read per
 * viewer and resource type and written back with PUT, while individual grants can also be removed
 * by id.
 */
package com.raldavel.crm.controller;

import com.raldavel.crm.common.ApiResponse;
import com.raldavel.crm.dto.datascope.UserDataScopeAssignmentDTO;
import com.raldavel.crm.dto.datascope.UserDataScopeGrantDTO;
import com.raldavel.crm.dto.datascope.UserDataScopeUserDTO;
import com.raldavel.crm.dto.opportunity.OpportunityDictOptionDTO;
import com.raldavel.crm.service.UserDataScopeAdminService;
import com.garmeria.common.annotation.Log;

import java.util.List;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/sys/api/admin/user-data-scope")
public class UserDataScopeAdminController {

    private final UserDataScopeAdminService userDataScopeAdminService;

    public UserDataScopeAdminController(UserDataScopeAdminService userDataScopeAdminService) {
        this.userDataScopeAdminService = userDataScopeAdminService;
    }

    /**
     * tenantId is optional and reaches listUsers as null when absent.
     */
    @GetMapping("/users")
    public ApiResponse<List<UserDataScopeUserDTO>> listUsers(@RequestParam(value = "tenantId", required = false) Long tenantId) {
        return ApiResponse.success(userDataScopeAdminService.listUsers(tenantId));
    }

    /**
     * All three filters are optional and reach the service as null when absent, so a bare GET
     * /grants passes no filter at all.
     */
    @GetMapping("/grants")
    public ApiResponse<List<UserDataScopeGrantDTO>> listGrants(@RequestParam(value = "tenantId", required = false) Long tenantId,
                                                               @RequestParam(value = "viewerUserId", required = false) Long viewerUserId,
                                                               @RequestParam(value = "resourceType", required = false) String resourceType) {
        return ApiResponse.success(userDataScopeAdminService.listGrants(tenantId, viewerUserId, resourceType));
    }

    /**
     * The options reuse the opportunity dictionary DTO, so this list has the same shape as the
     * opportunity dictionary options.
     */
    @GetMapping("/project-ownership-locations")
    public ApiResponse<List<OpportunityDictOptionDTO>> listProjectOwnershipLocations(@RequestParam(value = "tenantId", required = false) Long tenantId) {
        return ApiResponse.success(userDataScopeAdminService.listProjectOwnershipLocations(tenantId));
    }

    /**
     * Unlike /grants, this endpoint requires viewerUserId and resourceType, and leaving either out
     * gives a 400 before the service is called. tenantId stays optional.
     */
    @GetMapping("/assignment")
    public ApiResponse<UserDataScopeAssignmentDTO> getAssignment(@RequestParam(value = "tenantId", required = false) Long tenantId,
                                                                 @RequestParam("viewerUserId") Long viewerUserId,
                                                                 @RequestParam("resourceType") String resourceType) {
        return ApiResponse.success(userDataScopeAdminService.getAssignment(tenantId, viewerUserId, resourceType));
    }

    @PutMapping("/assignment")
    @Log(type = "系统管理", value = "保存用户数据授权")
    public ApiResponse<Boolean> saveAssignment(@RequestBody UserDataScopeAssignmentDTO payload) {
        return ApiResponse.success(userDataScopeAdminService.saveAssignment(payload));
    }

    /**
     * The service receives tenantId first and the path id second, the reverse of their order in
     * the request. Keep that argument order if either signature changes.
     */
    @DeleteMapping("/grants/{id}")
    @Log(type = "系统管理", value = "删除用户数据授权")
    public ApiResponse<Boolean> deleteGrant(@PathVariable("id") Long id,
                                            @RequestParam(value = "tenantId", required = false) Long tenantId) {
        return ApiResponse.success(userDataScopeAdminService.deleteGrant(tenantId, id));
    }
}
