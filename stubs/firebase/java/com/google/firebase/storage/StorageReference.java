// Stand-in for the Firebase Cloud Storage SDK's StorageReference, for running this app here.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * The bucket is the folder named by the system property "firebase.storage" (default
 * stubs/firebase/storage, relative to the working directory).
 */
public class StorageReference {

    private final String mPath;

    StorageReference(String path) {
        mPath = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(mPath.isEmpty() ? pathString : mPath + "/" + pathString);
    }

    /** Copies the file later, on the main thread; the task fails when there is no such file. */
    public Task<TaskSnapshot> getFile(File destinationFile) {
        return Tasks.call(TaskExecutors.MAIN_THREAD, () -> {
            String bucket = System.getProperty("firebase.storage", "stubs/firebase/storage");
            Files.copy(Paths.get(bucket, mPath), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new TaskSnapshot();
        });
    }

    public static class TaskSnapshot {
    }
}
