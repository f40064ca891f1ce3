// Stand-in for Firebase phone sign-in (no registry here serves it): only what LoginActivity calls.
// verifyPhoneNumber issues a fresh random code per verification and writes it to the log in place
// of the SMS; signing in succeeds only with that code for that verification id.
package com.google.firebase.auth

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class FirebaseAuth private constructor() {

    var currentUser: FirebaseUser? = null
        private set

    fun signOut() {
        currentUser = null
    }

    fun signInWithCredential(credential: PhoneAuthCredential): Task<AuthResult> {
        val pending = PhoneAuthProvider.pending[credential.verificationId]
        if (pending == null || pending.code != credential.smsCode) {
            return Tasks.forException(FirebaseException("The sms verification code is invalid."))
        }
        PhoneAuthProvider.pending.remove(credential.verificationId)
        // Each sign-in gets a new random uid here, even for a number that signed in before,
        // whereas Firebase keeps one uid per phone user.
        val user = FirebaseUser(UUID.randomUUID().toString(), pending.phoneNumber)
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    companion object {
        private val instance = FirebaseAuth()
        @JvmStatic fun getInstance(): FirebaseAuth = instance
    }
}

class AuthResult(val user: FirebaseUser?)

class FirebaseUser(val uid: String, val phoneNumber: String) {
    /** The token names the verified number, so a backend can match it with the phone it is sent with. */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> =
        Tasks.forResult(GetTokenResult("$phoneNumber:$uid:${UUID.randomUUID()}"))
}

class GetTokenResult(val token: String?)

class PhoneAuthCredential internal constructor(val verificationId: String, val smsCode: String)

class PhoneAuthOptions private constructor(
    val auth: FirebaseAuth,
    val phoneNumber: String,
    val callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks
) {
    class Builder(private val auth: FirebaseAuth) {
        private var phoneNumber = ""
        private var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null

        fun setPhoneNumber(phoneNumber: String) = apply { this.phoneNumber = phoneNumber }
        /**
         * This stub ignores the timeout and the activity, so onCodeAutoRetrievalTimeOut is never
         * called; Firebase calls it once the timeout passes.
         */
        fun setTimeout(timeout: Long, unit: TimeUnit) = this
        fun setActivity(activity: Activity) = this
        fun setCallbacks(callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks) = apply { this.callbacks = callbacks }
        fun build() = PhoneAuthOptions(auth, phoneNumber, requireNotNull(callbacks) { "callbacks are required" })
    }

    companion object {
        @JvmStatic fun newBuilder(auth: FirebaseAuth) = Builder(auth)
    }
}

class PhoneAuthProvider private constructor() {

    class ForceResendingToken internal constructor()

    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(e: FirebaseException)
        open fun onCodeSent(id: String, token: ForceResendingToken) {}
        open fun onCodeAutoRetrievalTimeOut(id: String) {}
    }

    internal class Pending(val phoneNumber: String, val code: String)

    companion object {
        internal val pending = ConcurrentHashMap<String, Pending>()
        private val random = SecureRandom()

        @JvmStatic fun verifyPhoneNumber(options: PhoneAuthOptions) {
            val main = Handler(Looper.getMainLooper())
            if (!options.phoneNumber.matches(Regex("\\+\\d{10,15}"))) {
                main.post { options.callbacks.onVerificationFailed(FirebaseException("Invalid phone number: ${options.phoneNumber}")) }
                return
            }
            val id = UUID.randomUUID().toString()
            val code = String.format("%06d", random.nextInt(1_000_000))
            pending[id] = Pending(options.phoneNumber, code)
            Log.i("PhoneAuthStandIn", "SMS code for ${options.phoneNumber}: $code")
            // Only onCodeSent follows here, and onVerificationCompleted is never called; Firebase
            // calls it on instant verification or SMS auto-retrieval.
            main.post { options.callbacks.onCodeSent(id, ForceResendingToken()) }
        }

        @JvmStatic fun getCredential(verificationId: String, code: String) = PhoneAuthCredential(verificationId, code)
    }
}
