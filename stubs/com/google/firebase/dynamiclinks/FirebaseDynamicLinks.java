/*
 * Stand-in for Firebase Dynamic Links (com.google.firebase.dynamiclinks), a service that no
 * registry here serves and that can't be reached: the deep link is read from the "link" query
 * parameter of the intent's data; without one the task fails.
 */
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent.getData();
        String link = data == null ? null : data.getQueryParameter("link");
        if (link == null) return Tasks.forException(new Exception("the Dynamic Links service can't be reached"));
        return Tasks.forResult(new PendingDynamicLinkData(Uri.parse(link)));
    }
}
