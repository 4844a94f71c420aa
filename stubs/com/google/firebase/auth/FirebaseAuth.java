/*
 * Stand-in for Firebase Authentication (com.google.firebase.auth), a sign-in service that no
 * registry here serves: the signed-in user, kept in memory for the process.
 */
package com.google.firebase.auth;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private volatile FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Null while signed out. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    /** The sign-in service's side: what its screens do once a user has signed in. */
    public void signIn(String uid, String email) {
        currentUser = new FirebaseUser(uid, email);
    }
}
