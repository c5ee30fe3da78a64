// Stand-in for the Firebase Authentication SDK's AuthResult, for running this app here.
package com.google.firebase.auth;

public class AuthResult {
}
