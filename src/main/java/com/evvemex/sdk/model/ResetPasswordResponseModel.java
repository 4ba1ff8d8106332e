/*
 * Carries a login response plus two flags saying which password-reset steps are still outstanding.
 * It reuses the parent's token, card and offer lists.
 */
package com.evvemex.sdk.model;

import java.util.List;

/**
 * Model delivered during a password reset process
 */
public class ResetPasswordResponseModel extends LoginResponseModel {
    /** Is a code required? */
    private boolean codeRequired;
    /** Is a new password required? */
    private boolean passwordRequired;

    public ResetPasswordResponseModel() {
        super();
    }

    public ResetPasswordResponseModel(final String token, final List<CardModel> cards, final List<OfferModel> offers,
                                      final boolean codeRequired, final boolean passwordRequired) {
        super(token, cards, offers);
        this.codeRequired = codeRequired;
        this.passwordRequired = passwordRequired;
    }


    public boolean isCodeRequired() {
        return codeRequired;
    }

    @Override
    public boolean isComplete() {
        // Completion needs both reset steps cleared and the parent's own check to pass. For
        // example, codeRequired true gives false whatever the parent reports.
        return !codeRequired && !passwordRequired && super.isComplete();
    }

    public boolean isPasswordRequired() {
        return passwordRequired;
    }
}
