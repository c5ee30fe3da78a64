// Stand-in for the Firebase Authentication SDK's FirebaseAuth, for running this app here.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;

/**
 * Anonymous sign-in always succeeds; it sets the current user later, on the main thread.
 */
public class FirebaseAuth {

    private static final FirebaseAuth sInstance = new FirebaseAuth();

    private FirebaseUser mCurrentUser;

    public static FirebaseAuth getInstance() {
        return sInstance;
    }

    public FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    public Task<AuthResult> signInAnonymously() {
        return Tasks.call(TaskExecutors.MAIN_THREAD, () -> {
            mCurrentUser = new FirebaseUser();
            return new AuthResult();
        });
    }
}
