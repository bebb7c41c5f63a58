// Stand-in for Firebase Auth: what one sign-in provider knows of the user.
package com.google.firebase.auth;

import android.net.Uri;

public interface UserInfo {
    String getUid();
    String getProviderId();
    String getDisplayName();
    Uri getPhotoUrl();
    String getEmail();
}
