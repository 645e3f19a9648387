// Stand-in for Firebase Realtime Database (not served): the exception it throws for bad paths and values.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}
