/* Stand-in for com.google.firebase.database.DataSnapshot (see FirebaseDatabase). */
package com.google.firebase.database;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public String getKey() {
        return ref.getKey();
    }

    /** A copy: HashMap for an object, Long for a whole number, else Double, String or Boolean. */
    public Object getValue() {
        return FirebaseDatabase.copy(value);
    }

    public DatabaseReference getRef() {
        return ref;
    }
}
