// Stand-in for Firebase Auth: holds the local account signed in through the stand-in sign-in screen until signOut.
package com.google.firebase.auth;

import com.google.firebase.StandInScope;

public class FirebaseAuth {
    private FirebaseUser currentUser;

    private FirebaseAuth() {}

    public static FirebaseAuth getInstance() { return StandInScope.get("auth", FirebaseAuth::new); }

    public FirebaseUser getCurrentUser() { return currentUser; }

    public void signOut() { currentUser = null; }

    /** Called by the stand-in sign-in screen (com.firebase.ui.auth) once the user has signed in. */
    public com.google.android.gms.tasks.Task<Void> updateCurrentUser(FirebaseUser user) {
        currentUser = user;
        return com.google.android.gms.tasks.Tasks.forResult(null);
    }
}
