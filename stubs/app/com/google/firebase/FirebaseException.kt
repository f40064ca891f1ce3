// Stand-in for Firebase (no registry here serves it): only what the driver app calls.
package com.google.firebase

open class FirebaseException(message: String) : Exception(message)
