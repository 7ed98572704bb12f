// Stand-in for Firebase (not served by any registry here): small and in-memory.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

/** One signed-in user per process; anonymous sign-in gives a new random uid. */
public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private volatile FirebaseUser currentUser;

    /** Test-only stand-in support (not Firebase API): signs the process's user out. */
    public static void resetForTests() {
        INSTANCE.currentUser = null;
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInAnonymously() {
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", "").substring(0, 28));
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            currentUser = user;
            source.setResult(new AuthResult());
        });
        return source.getTask();
    }

    public void signOut() {
        currentUser = null;
    }
}
