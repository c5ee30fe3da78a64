// Stand-in for the Firebase Realtime Database SDK's FirebaseDatabase, for running this app here.
package com.google.firebase.database;

import java.util.Collections;

public class FirebaseDatabase {

    private static final FirebaseDatabase sInstance = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return sInstance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(Collections.emptyList());
    }
}
