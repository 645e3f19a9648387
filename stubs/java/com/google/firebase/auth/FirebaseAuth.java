// Stand-in for Firebase Auth (not served): e-mail/password accounts kept in memory for the run.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private static final Map<String, String[]> accounts = new HashMap<>(); // email -> {password, uid}
    /**
     * Kept only in memory, while Firebase Auth restores the signed-in user after a restart.
     */
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        synchronized (accounts) {
            String[] account = accounts.get(email.toLowerCase());
            if (account == null) {
                return Tasks.forException(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
                        "There is no user record corresponding to this identifier. The user may have been deleted."));
            }
            if (!account[0].equals(password)) {
                return Tasks.forException(new FirebaseAuthException("ERROR_WRONG_PASSWORD",
                        "The password is invalid or the user does not have a password."));
            }
            return Tasks.forResult(result(new FirebaseUser(account[1], email)));
        }
    }

    /**
     * No check of the e-mail format here, while Firebase Auth fails a malformed address with
     * ERROR_INVALID_EMAIL.
     */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        synchronized (accounts) {
            if (accounts.containsKey(email.toLowerCase())) {
                return Tasks.forException(new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE",
                        "The email address is already in use by another account."));
            }
            if (password == null || password.length() < 6) {
                return Tasks.forException(new FirebaseAuthException("ERROR_WEAK_PASSWORD",
                        "The given password is invalid. [ Password should be at least 6 characters ]"));
            }
            String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
            accounts.put(email.toLowerCase(), new String[]{password, uid});
            return Tasks.forResult(result(new FirebaseUser(uid, email)));
        }
    }

    public void signOut() {
        currentUser = null;
    }

    private AuthResult result(FirebaseUser user) {
        currentUser = user;
        return () -> user;
    }
}
