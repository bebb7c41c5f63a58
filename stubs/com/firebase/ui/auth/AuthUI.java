// Stand-in for FirebaseUI Auth: the sign-in Intent opens AuthStandInActivity, which signs in a local account.
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.StandInScope;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AuthUI {
    static final String EXTRA_PROVIDERS = "com.firebase.ui.auth.standin.providers";

    private AuthUI() {}

    public static AuthUI getInstance() { return StandInScope.get("authui", AuthUI::new); }

    public SignInIntentBuilder createSignInIntentBuilder() { return new SignInIntentBuilder(); }

    public Task<Void> signOut(Context context) {
        // Signs out of Firebase only and is already complete, while FirebaseUI also signs out of
        // Google and Facebook asynchronously.
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }

    public static class IdpConfig {
        private final String providerId;
        private final List<String> scopes;

        IdpConfig(String providerId, List<String> scopes) {
            this.providerId = providerId;
            this.scopes = scopes;
        }

        public String getProviderId() { return providerId; }
        public List<String> getScopes() { return scopes; }

        public static class GoogleBuilder {
            private List<String> scopes = Collections.emptyList();

            public GoogleBuilder setScopes(List<String> scopes) { this.scopes = new ArrayList<>(scopes); return this; }
            public IdpConfig build() { return new IdpConfig("google.com", scopes); }
        }

        public static class FacebookBuilder {
            private List<String> permissions = Collections.emptyList();

            public FacebookBuilder setPermissions(List<String> permissions) { this.permissions = new ArrayList<>(permissions); return this; }
            public IdpConfig build() { return new IdpConfig("facebook.com", permissions); }
        }

        public static class EmailBuilder {
            private boolean requireName = true;
            private boolean allowNewAccounts = true;

            public EmailBuilder setRequireName(boolean requireName) { this.requireName = requireName; return this; }
            public EmailBuilder setAllowNewAccounts(boolean allowNewAccounts) { this.allowNewAccounts = allowNewAccounts; return this; }
            /**
             * requireName and allowNewAccounts are dropped here, while FirebaseUI's email screens
             * follow both.
             */
            public IdpConfig build() { return new IdpConfig("password", Collections.emptyList()); }
        }
    }

    public class SignInIntentBuilder {
        private final ArrayList<String> providers = new ArrayList<>();
        private int theme;
        private int logo;

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> idpConfigs) {
            providers.clear();
            for (IdpConfig c : idpConfigs) providers.add(c.getProviderId());
            return this;
        }

        public SignInIntentBuilder setTheme(int theme) { this.theme = theme; return this; }
        public SignInIntentBuilder setLogo(int logo) { this.logo = logo; return this; }
        /**
         * These URLs and the Smart Lock flags are ignored, while FirebaseUI shows the links and
         * uses Smart Lock.
         */
        public SignInIntentBuilder setTosUrl(String tosUrl) { return this; }
        public SignInIntentBuilder setPrivacyPolicyUrl(String privacyPolicyUrl) { return this; }
        public SignInIntentBuilder setIsSmartLockEnabled(boolean enabled) { return this; }
        public SignInIntentBuilder setIsSmartLockEnabled(boolean enableCredentials, boolean enableHints) { return this; }

        public Intent build() {
            Context app = StandInScope.app();
            Intent intent = new Intent();
            intent.setClassName(app != null ? app.getPackageName() : "", AuthStandInActivity.class.getName());
            if (providers.isEmpty()) providers.add("password");
            intent.putStringArrayListExtra(EXTRA_PROVIDERS, providers);
            intent.putExtra("theme", theme);
            intent.putExtra("logo", logo);
            return intent;
        }
    }
}
