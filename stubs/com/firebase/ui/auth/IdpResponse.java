/* Stand-in for FirebaseUI Auth's IdpResponse (see AuthUI): the sign-in result, null without one. */
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {
    public static IdpResponse fromResultIntent(Intent data) {
        return data == null ? null : new IdpResponse();
    }
}
