// Stand-in for Firebase (not served by any registry here): small and in-memory.
package com.google.firebase.auth;

/** The result of a sign-in; the app reads nothing from it. */
public class AuthResult {
}
