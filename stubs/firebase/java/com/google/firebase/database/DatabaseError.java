// Stand-in for the Firebase Realtime Database SDK's DatabaseError, for running this app here.
package com.google.firebase.database;

public class DatabaseError {
}
