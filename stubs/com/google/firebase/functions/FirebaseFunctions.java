/*
 * Stand-in for Cloud Functions for Firebase (com.google.firebase.functions), which no registry
 * here serves. Its one callable, "getfilelist8", does the server's work against the database
 * stand-in. The upload server it answers as "head" is the setting kiwi.upload.head (a system
 * property), so that runs point it at this machine.
 */
package com.google.firebase.functions;

public class FirebaseFunctions {
    private static final FirebaseFunctions INSTANCE = new FirebaseFunctions();

    public static FirebaseFunctions getInstance(String region) {
        return INSTANCE;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }
}
