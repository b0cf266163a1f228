// Stand-in for the content server's sign-in (Firebase Authentication), which can't be had here.
// Sign-in succeeds when the system property content.server.tree names a readable JSON tree (the
// stand-in content server of FirebaseDatabase.kt) and fails otherwise; no password is checked.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.database.FirebaseDatabase
import java.io.File
import java.io.IOException

class FirebaseAuth private constructor() {

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val result = TaskCompletionSource<AuthResult>()
        val tree = System.getProperty(FirebaseDatabase.TREE_SETTING)
        if (tree != null && File(tree).canRead()) {
            result.setResult(AuthResult())
        } else {
            result.setException(IOException("The content server can't be reached"))
        }
        return result.task
    }

    companion object {
        @JvmStatic
        fun getInstance() = FirebaseAuth()
    }
}

class AuthResult
