/*
 * Stand-in for FirebaseUI Auth's AuthUI (com.firebase.ui.auth), whose sign-in screens are a
 * sign-in service and are not rebuilt: build() gives an intent that nothing in this app answers;
 * whoever plays the sign-in side returns the activity result.
 */
package com.firebase.ui.auth;

import android.content.Intent;

import java.util.List;

public class AuthUI {
    private static final AuthUI INSTANCE = new AuthUI();

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static class IdpConfig {
        public static class EmailBuilder {
            public EmailBuilder setAllowNewAccounts(boolean allow) {
                return this;
            }

            public EmailBuilder setRequireName(boolean require) {
                return this;
            }

            public IdpConfig build() {
                return new IdpConfig();
            }
        }

        public static class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }
    }

    public class SignInIntentBuilder {
        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            return this;
        }

        public SignInIntentBuilder setIsSmartLockEnabled(boolean enabled) {
            return this;
        }

        public SignInIntentBuilder setLogo(int logo) {
            return this;
        }

        public Intent build() {
            return new Intent("com.firebase.ui.auth.SIGN_IN");
        }
    }
}
