// Stand-in for the Firebase Authentication SDK's FirebaseUser, for running this app here.
package com.google.firebase.auth;

public class FirebaseUser {
}
