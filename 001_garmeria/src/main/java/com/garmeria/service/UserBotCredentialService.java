package com.garmeria.service;

import com.garmeria.dto.BotCredentialDTO;

/**
 * Bot credential service.
 */
public interface UserBotCredentialService {

    /**
     * Returns the credential currently bound to the logged-in user.
     *
     * @return bot credential summary
     */
    BotCredentialDTO getCurrentUserCredential();

    /**
     * Creates or replaces the current user's bot credential.
     *
     * @return generated bot credential
     */
    BotCredentialDTO generateCurrentUserCredential();
}
