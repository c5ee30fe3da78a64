// Stand-in for the Firebase Cloud Storage SDK's FirebaseStorage, for running this app here.
package com.google.firebase.storage;

public class FirebaseStorage {

    private static final FirebaseStorage sInstance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return sInstance;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}
