// Stand-in for Firebase Auth: the signed-in local account (see com.firebase.ui.auth.AuthUI's stand-in sign-in screen).
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.List;

public class FirebaseUser implements UserInfo {
    private final String uid;
    private final String providerId;
    private String displayName;
    private String email;
    private Uri photoUrl;

    /** A local account as the stand-in sign-in screen makes it. */
    public FirebaseUser(String uid, String providerId, String displayName, String email) {
        this.uid = uid;
        this.providerId = providerId;
        this.displayName = displayName;
        this.email = email;
    }

    @Override public String getUid() { return uid; }
    /** The user's own record is always "firebase"; the sign-in providers are in getProviderData(). */
    @Override public String getProviderId() { return "firebase"; }
    @Override public String getDisplayName() { return displayName; }
    @Override public Uri getPhotoUrl() { return photoUrl; }
    @Override public String getEmail() { return email; }

    /**
     * Fixed false in this stub; Firebase Auth gives true for an anonymous account.
     */
    public boolean isAnonymous() { return false; }

    public List<? extends UserInfo> getProviderData() {
        FirebaseUser self = this;
        return Collections.singletonList(new UserInfo() {
            @Override public String getUid() { return self.email != null ? self.email : self.uid; }
            @Override public String getProviderId() { return providerId; }
            @Override public String getDisplayName() { return self.displayName; }
            @Override public Uri getPhotoUrl() { return self.photoUrl; }
            @Override public String getEmail() { return self.email; }
        });
    }

    /**
     * Changes the local fields at once and always succeeds, while Firebase Auth sends the change
     * to the server and its task can fail.
     */
    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        if (request.setName) displayName = request.displayName;
        if (request.setPhoto) photoUrl = request.photoUri;
        return Tasks.forResult(null);
    }
}
