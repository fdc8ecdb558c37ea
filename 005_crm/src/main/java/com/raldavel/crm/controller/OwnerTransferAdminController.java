/*
 * Admin endpoints under /sys/api/admin/owner-transfer for moving CRM ownership from one user to
 * another. Preview reports the impact for a given pair of users, and execute carries out the
 * transfer. Neither endpoint reads a current-user header, so the service receives only the ids
 * supplied in the request.
 */
package com.raldavel.crm.controller;

import com.raldavel.crm.common.ApiResponse;
import com.raldavel.crm.dto.ownertransfer.OwnerTransferPreviewDTO;
import com.raldavel.crm.dto.ownertransfer.OwnerTransferRequest;
import com.raldavel.crm.dto.ownertransfer.OwnerTransferResultDTO;
import com.raldavel.crm.service.OwnerTransferAdminService;
import com.garmeria.common.annotation.Log;

import jakarta.validation.Valid;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/sys/api/admin/owner-transfer")
public class OwnerTransferAdminController {

    private final OwnerTransferAdminService ownerTransferAdminService;

    public OwnerTransferAdminController(OwnerTransferAdminService ownerTransferAdminService) {
        this.ownerTransferAdminService = ownerTransferAdminService;
    }

    /**
     * fromUserId and toUserId are both required query parameters. Leaving either out, or sending a
     * non-numeric value, gives a 400 before the service is called.
     */
    @GetMapping("/preview")
    public ApiResponse<OwnerTransferPreviewDTO> preview(@RequestParam("fromUserId") Long fromUserId,
                                                        @RequestParam("toUserId") Long toUserId) {
        return ApiResponse.success(ownerTransferAdminService.preview(fromUserId, toUserId));
    }

    @PostMapping("/execute")
    @Log(type = "系统管理", value = "批量转移CRM归属人")
    public ApiResponse<OwnerTransferResultDTO> execute(@Valid @RequestBody OwnerTransferRequest request) {
        return ApiResponse.success(ownerTransferAdminService.transfer(request));
    }
}
