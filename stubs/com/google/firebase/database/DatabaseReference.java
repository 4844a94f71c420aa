/*
 * Stand-in for com.google.firebase.database.DatabaseReference (see FirebaseDatabase): a location
 * in the in-memory database that can be written.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase db, List<String> path) {
        super(db, path, null);
    }

    /**
     * There is no key check here: the library's child throws DatabaseException for keys containing
     * . # $ [ or ], and this stub accepts them.
     */
    public DatabaseReference child(String path) {
        List<String> child = new ArrayList<>(this.path);
        child.addAll(FirebaseDatabase.split(path));
        return new DatabaseReference(db, child);
    }

    public DatabaseReference push() {
        return child(db.pushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    @Override
    public DatabaseReference getRef() {
        return this;
    }

    public Task<Void> setValue(Object value) {
        return db.write(path, Collections.singletonMap("", value));
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        return db.write(path, update);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }
}
