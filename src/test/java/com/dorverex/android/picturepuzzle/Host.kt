package com.dorverex.android.picturepuzzle

import android.app.Activity
import android.app.Dialog
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TableRow
import android.widget.TextView
import com.anjlab.android.iab.v3.BillingProcessor
import com.bumptech.glide.Glide
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer

/** The host set up as the README's start does it: the sounds are known, the store owns nothing. */
fun startHost() {
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
    BillingProcessor.ownedProducts.clear()
}

fun stopHost() {
    Glide.tearDown()
}

inline fun <reified T : Activity> launch(intent: android.content.Intent? = null): ActivityController<T> {
    val controller = if (intent == null) Robolectric.buildActivity(T::class.java) else Robolectric.buildActivity(T::class.java, intent)
    controller.setup()
    idle()
    return controller
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun tap(view: View) {
    view.performClick()
    idle()
}

/** Whether Glide has set the view's picture, waiting up to 5 s for it to be decoded. */
fun ImageView.showsPicture(): Boolean {
    val end = System.currentTimeMillis() + 5_000
    while (drawable == null && System.currentTimeMillis() < end) {
        idle()
        Thread.sleep(20)
    }
    return drawable != null
}

fun dialog(): Dialog = ShadowDialog.getLatestDialog()

fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

fun yes() = tap(dialog().findViewById<ImageButton>(R.id.btnYes))

fun ok() = tap(dialog().findViewById<ImageButton>(R.id.btnOk))

/** Taps Play on the main screen and opens the puzzle screen that it starts. */
fun MainActivity.play(): PuzzleActivity {
    tap(findViewById(R.id.buttonPlay))
    val intent = shadowOf(this).nextStartedActivity
    assertEquals(PuzzleActivity::class.java.name, intent.component!!.className)
    return launch<PuzzleActivity>(intent).get()
}

fun PuzzleActivity.row(id: Int) = findViewById<TableRow>(id).let { row -> (0 until row.childCount).map { row.getChildAt(it) as TextView } }

fun PuzzleActivity.keys() = (row(R.id.TableRowKeyboard01) + row(R.id.TableRowKeyboard02)).map { it as Button }

/** Taps the shown keys that spell [word]. */
fun PuzzleActivity.type(word: String) = word.forEach { letter -> tap(keys().first { it.visibility == View.VISIBLE && it.text == "$letter" }) }

/** The app's database file, as DatabaseHelper copies it from the asset. */
fun appDatabase(): SQLiteDatabase {
    val context = RuntimeEnvironment.getApplication()
    val helper = DatabaseHelper(context)
    helper.createDataBase()
    val path = context.getDatabasePath("LocalDB.s3db").absolutePath + "LocalDB.s3db"
    return SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE)
}

fun SQLiteDatabase.int(query: String): Int = rawQuery(query, null).use { it.moveToFirst(); it.getInt(0) }

/** The coins that [category] holds in the app's database. */
fun points(category: Int) = appDatabase().use { it.int("SELECT points FROM Category WHERE category_id = $category") }
