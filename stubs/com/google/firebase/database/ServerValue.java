/* Stand-in for com.google.firebase.database.ServerValue (see FirebaseDatabase). */
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    /** A placeholder that the write replaces with its own time in milliseconds. */
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
