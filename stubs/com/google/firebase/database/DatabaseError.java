/* Stand-in for com.google.firebase.database.DatabaseError (see FirebaseDatabase); the in-memory database raises none. */
package com.google.firebase.database;

public class DatabaseError {
    public DatabaseException toException() {
        return new DatabaseException("database error");
    }
}
