/*
 * Lets the logged-in user read or rotate their single bot credential. getCurrentUserCredential
 * returns the stored record without any secret; generateCurrentUserCredential makes a fresh bot id
 * and 40-character secret, stores only the PasswordEncoder hash, and returns the plain secret once
 * in the DTO. Both resolve the user through GarmeRiaUserProvider and fail with UNAUTHORIZED when
 * none is present. Random values are drawn from one SecureRandom over ALPHABET.
 */
package com.garmeria.service.impl;

import com.garmeria.common.exception.BusinessException;
import com.garmeria.common.exception.ErrorCodeEnum;
import com.garmeria.dto.BotCredentialDTO;
import com.garmeria.entity.SysBotCredential;
import com.garmeria.mapper.SysBotCredentialMapper;
import com.garmeria.service.UserBotCredentialService;
import com.garmeria.spi.GarmeRiaUserProvider;

import java.security.SecureRandom;
import java.time.LocalDateTime;

import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 用户 Bot 凭据服务实现
 */
@Service
public class UserBotCredentialServiceImpl implements UserBotCredentialService {

    /**
     * Status written on every generated or regenerated credential.
     */
    private static final String ACTIVE_STATUS = "0";
    private static final String BOT_ID_PREFIX = "bot_";
    private static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";

    private final SysBotCredentialMapper sysBotCredentialMapper;
    private final GarmeRiaUserProvider userProvider;
    private final PasswordEncoder passwordEncoder;
    private final SecureRandom secureRandom = new SecureRandom();

    public UserBotCredentialServiceImpl(SysBotCredentialMapper sysBotCredentialMapper,
                                        GarmeRiaUserProvider userProvider,
                                        PasswordEncoder passwordEncoder) {
        this.sysBotCredentialMapper = sysBotCredentialMapper;
        this.userProvider = userProvider;
        this.passwordEncoder = passwordEncoder;
    }

    @Override
    public BotCredentialDTO getCurrentUserCredential() {
        // Passing null as the secret means reads never return a secret; a missing record yields
        // bound=false and nothing else.
        SysBotCredential credential = sysBotCredentialMapper.selectByUserId(requireCurrentUserId());
        return toDto(credential, null);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public BotCredentialDTO generateCurrentUserCredential() {
        Long userId = requireCurrentUserId();
        String operator = resolveOperator();
        // Id and secret are created before the existing record is read, so the same values serve
        // both the insert branch and the rotation branch.
        String botId = generateUniqueBotId();
        String botSecret = generateRandomValue(40);
        LocalDateTime now = LocalDateTime.now();

        SysBotCredential credential = sysBotCredentialMapper.selectByUserId(userId);
        if (credential == null) {
            credential = new SysBotCredential();
            credential.setBotId(botId);
            credential.setSecretHash(passwordEncoder.encode(botSecret));
            credential.setSecretSalt(null);
            credential.setUserId(userId);
            credential.setStatus(ACTIVE_STATUS);
            credential.setExpireTime(null);
            credential.setLastAccessTime(null);
            credential.setLastAccessIp(null);
            credential.setRemark(null);
            credential.setCreateBy(operator);
            credential.setCreateTime(now);
            credential.setUpdateBy(operator);
            credential.setUpdateTime(now);
            sysBotCredentialMapper.insertCredential(credential);
        } else {
            // Rotation replaces the bot id as well as the secret, so the previous id no longer
            // matches this row; creator, remark and last-access fields keep their old values.
            credential.setBotId(botId);
            credential.setSecretHash(passwordEncoder.encode(botSecret));
            credential.setSecretSalt(null);
            credential.setStatus(ACTIVE_STATUS);
            credential.setExpireTime(null);
            credential.setUpdateBy(operator);
            credential.setUpdateTime(now);
            sysBotCredentialMapper.updateCredential(credential);
        }

        // The plain secret exists only in this return value; afterwards only its hash is stored.
        return toDto(credential, botSecret);
    }

    private BotCredentialDTO toDto(SysBotCredential credential, String botSecret) {
        BotCredentialDTO dto = new BotCredentialDTO();
        if (credential == null) {
            dto.setBound(false);
            return dto;
        }

        dto.setBound(true);
        dto.setBotId(credential.getBotId());
        dto.setBotSecret(botSecret);
        dto.setStatus(credential.getStatus());
        dto.setExpireTime(credential.getExpireTime());
        dto.setLastAccessTime(credential.getLastAccessTime());
        dto.setLastAccessIp(credential.getLastAccessIp());
        return dto;
    }

    private Long requireCurrentUserId() {
        Long userId = userProvider.getCurrentUserId();
        if (userId == null) {
            throw new BusinessException(ErrorCodeEnum.UNAUTHORIZED);
        }
        return userId;
    }

    private String resolveOperator() {
        String username = userProvider.getCurrentUsername();
        if (username == null || username.isBlank()) {
            // Falls back to the user id as text when no username is available, e.g. "42" for user
            // 42.
            return String.valueOf(requireCurrentUserId());
        }
        return username;
    }

    private String generateUniqueBotId() {
        // Up to ten candidates of "bot_" plus 20 random characters, 24 in all, are checked against
        // existing bot ids; with 57 symbols a collision is very unlikely, and if all ten collide
        // an exception is thrown.
        for (int i = 0; i < 10; i++) {
            String candidate = BOT_ID_PREFIX + generateRandomValue(20);
            if (sysBotCredentialMapper.selectByBotId(candidate) == null) {
                return candidate;
            }
        }
        throw new IllegalStateException("Failed to generate unique bot id");
    }

    private String generateRandomValue(int length) {
        StringBuilder builder = new StringBuilder(length);
        // Each character is drawn independently and uniformly from ALPHABET, so a 40-character
        // secret has 57^40 possible values.
        for (int i = 0; i < length; i++) {
            builder.append(ALPHABET.charAt(secureRandom.nextInt(ALPHABET.length())));
        }
        return builder.toString();
    }
}
