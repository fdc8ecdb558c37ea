/*
 * The business-side counterpart of the admin owner-transfer endpoints, under /api/owner-transfer.
 * It lists possible target users, previews a transfer and executes it. Each endpoint reads the
 * caller from X-User-Id, passes it through CurrentUserUtils.requireCurrentUserId, and calls the
 * matching ...ForCurrentUser method of OwnerTransferAdminService. The service therefore always
 * learns who is acting, alongside the requested ids. Each call stands alone, and this class
 * carries no state between them.
 */
package com.raldavel.crm.controller;

import com.raldavel.crm.common.ApiResponse;
import com.raldavel.crm.common.CurrentUserUtils;
import com.raldavel.crm.dto.ownertransfer.OwnerTransferPreviewDTO;
import com.raldavel.crm.dto.ownertransfer.OwnerTransferRequest;
import com.raldavel.crm.dto.ownertransfer.OwnerTransferResultDTO;
import com.raldavel.crm.dto.ownertransfer.OwnerTransferUserDTO;
import com.raldavel.crm.service.OwnerTransferAdminService;

import jakarta.validation.Valid;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 归属人调整接口（业务侧）
 */
@RestController
@RequestMapping("/api/owner-transfer")
public class OwnerTransferController {

    /**
     * This is the same service the admin controller uses; these endpoints differ by passing the
     * current user's id into it.
     */
    private final OwnerTransferAdminService ownerTransferAdminService;

    public OwnerTransferController(OwnerTransferAdminService ownerTransferAdminService) {
        this.ownerTransferAdminService = ownerTransferAdminService;
    }

    /**
     * 查询当前用户可作为转入人的用户列表
     *
     * @param userId 当前用户ID（通过 X-User-Id 传入）
     */
    @GetMapping("/target-users")
    public ApiResponse<List<OwnerTransferUserDTO>> listTargetUsers(@RequestHeader("X-User-Id") Long userId) {
        return ApiResponse.success(ownerTransferAdminService.listTargetUsersForCurrentUser(CurrentUserUtils.requireCurrentUserId(userId)));
    }

    /**
     * 预览 CRM 实体交接影响范围
     *
     * @param userId 当前用户ID（通过 X-User-Id 传入）
     */
    @GetMapping("/preview")
    public ApiResponse<OwnerTransferPreviewDTO> preview(@RequestHeader("X-User-Id") Long userId,
                                                        @RequestParam("fromUserId") Long fromUserId,
                                                        @RequestParam("toUserId") Long toUserId) {
        // fromUserId does not have to be the caller. This controller makes no check linking the
        // caller to either id and hands all three to previewForCurrentUser.
        return ApiResponse.success(ownerTransferAdminService.previewForCurrentUser(
                CurrentUserUtils.requireCurrentUserId(userId), fromUserId, toUserId));
    }

    /**
     * 执行 CRM 实体交接
     *
     * @param userId 当前用户ID（通过 X-User-Id 传入）
     */
    @PostMapping("/execute")
    public ApiResponse<OwnerTransferResultDTO> execute(@RequestHeader("X-User-Id") Long userId,
                                                       @Valid @RequestBody OwnerTransferRequest request) {
        // Unlike the admin execute endpoint, this one has no @Log annotation. The body is still
        // validated before transferForCurrentUser is called.
        return ApiResponse.success(ownerTransferAdminService.transferForCurrentUser(
                CurrentUserUtils.requireCurrentUserId(userId), request));
    }
}
