// Stand-in for FirebaseUI Auth: the outcome of the stand-in sign-in screen, read from its result Intent.
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {
    static final String EXTRA_PROVIDER = "com.firebase.ui.auth.standin.provider";
    static final String EXTRA_EMAIL = "com.firebase.ui.auth.standin.email";
    static final String EXTRA_NEW_USER = "com.firebase.ui.auth.standin.new_user";
    static final String EXTRA_ERROR = "com.firebase.ui.auth.standin.error";

    private final String providerType;
    private final String email;
    private final boolean newUser;
    private final FirebaseUiException error;

    private IdpResponse(String providerType, String email, boolean newUser, FirebaseUiException error) {
        this.providerType = providerType;
        this.email = email;
        this.newUser = newUser;
        this.error = error;
    }

    /** Null when the user backed out (no result data). */
    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null || !(resultIntent.hasExtra(EXTRA_PROVIDER) || resultIntent.hasExtra(EXTRA_ERROR))) return null;
        // Every error gets the same message here, while FirebaseUI's exception carries a message
        // for its own cause.
        FirebaseUiException error = resultIntent.hasExtra(EXTRA_ERROR)
                ? new FirebaseUiException(resultIntent.getIntExtra(EXTRA_ERROR, ErrorCodes.UNKNOWN_ERROR), "Sign-in failed") : null;
        return new IdpResponse(resultIntent.getStringExtra(EXTRA_PROVIDER), resultIntent.getStringExtra(EXTRA_EMAIL),
                resultIntent.getBooleanExtra(EXTRA_NEW_USER, false), error);
    }

    public String getProviderType() { return providerType; }
    public String getEmail() { return email; }
    public boolean isNewUser() { return newUser; }
    public boolean isSuccessful() { return error == null; }
    public FirebaseUiException getError() { return error; }
}
