// Stand-in for the content server's database (Firebase Realtime Database), which can't be had here.
// The server's tree is a JSON file named by the system property content.server.tree; a read that
// fails (no setting, no file, not JSON) calls onCancelled. Listeners are called on the main thread.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.io.File

class FirebaseDatabase private constructor() {

    fun getReference(path: String) = DatabaseReference(path)

    companion object {
        const val TREE_SETTING = "content.server.tree"

        @JvmStatic
        fun getInstance() = FirebaseDatabase()
    }
}

class DatabaseReference internal constructor(private val path: String) {

    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        val mainThread = Handler(Looper.getMainLooper())
        try {
            val root = JSONObject(File(System.getProperty(FirebaseDatabase.TREE_SETTING)!!).readText())
            val snapshot = DataSnapshot(root.opt(path))
            mainThread.post { listener.onDataChange(snapshot) }
        } catch (e: Exception) {
            mainThread.post { listener.onCancelled(DatabaseError(e.toString())) }
        }
    }
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

class DatabaseError internal constructor(val message: String)

/**
 * One node of the tree. getValue builds the class through its no-argument constructor and sets its
 * fields by name from the node's entries.
 */
class DataSnapshot internal constructor(private val node: Any?) {

    val children: Iterable<DataSnapshot>
        get() {
            val entries = node as? JSONObject ?: return emptyList()
            return entries.keys().asSequence().map { DataSnapshot(entries.get(it)) }.toList()
        }

    fun <T> getValue(valueType: Class<T>): T? {
        val entries = node as? JSONObject ?: return null
        val value = valueType.getDeclaredConstructor().newInstance()
        for (field in valueType.declaredFields) {
            if (!entries.has(field.name)) continue
            field.isAccessible = true
            if (field.type == Int::class.javaPrimitiveType) {
                field.setInt(value, entries.getInt(field.name))
            } else {
                field.set(value, entries.getString(field.name))
            }
        }
        return value
    }
}
