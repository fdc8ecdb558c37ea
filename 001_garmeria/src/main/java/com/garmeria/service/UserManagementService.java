/*
 * Manages users: a listing by tenant and organization, and get, create, update and delete by id.
 * It also reads and saves a user's role ids. The current user's profile and password have their
 * own calls, and password changes take a PasswordUpdateDTO.
 */
package com.garmeria.service;

import com.garmeria.dto.PasswordUpdateDTO;
import com.garmeria.dto.SysUserDTO;
import com.garmeria.dto.UserProfile;

import java.util.List;

public interface UserManagementService {

    List<SysUserDTO> listUsers(Long queryTenantId, Long orgId);

    UserProfile getCurrentUserProfile();

    SysUserDTO getUser(Long id);

    boolean createUser(SysUserDTO user);

    boolean updateUser(Long id, SysUserDTO user);

    boolean deleteUser(Long id);

    boolean updateCurrentUserProfile(SysUserDTO user);

    boolean updateCurrentUserPassword(PasswordUpdateDTO request);

    List<Long> listUserRoles(Long userId);

    boolean saveUserRoles(Long userId, List<Long> roleIds);
}
