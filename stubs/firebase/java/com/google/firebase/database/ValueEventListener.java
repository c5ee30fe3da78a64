// Stand-in for the Firebase Realtime Database SDK's ValueEventListener, for running this app here.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
