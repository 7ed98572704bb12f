// Stand-in for Firebase (not served by any registry here): small and in-memory.
package com.google.firebase.ktx

/** Receiver of the `Firebase.firestore` and `Firebase.auth` extension properties. */
object Firebase
