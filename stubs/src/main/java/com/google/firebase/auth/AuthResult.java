// Stand-in for com.google.firebase.auth.AuthResult (Firebase Authentication), not the real SDK: the code reads none
// of its members.
package com.google.firebase.auth;

public interface AuthResult {
}
