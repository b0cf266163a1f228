/*
 * Checks that starting MainActivity brings the bundled database up to date from a content tree.
 * The tree is a JSON file whose path is set in the content.server.tree system property, with
 * Category, Question and Clue branches. Each entry in a branch carries a mode of insert, update or
 * delete. Pictures are PNG files written to a temporary folder and referred to by path as
 * pictureUrl. Each test waits on the main looper until the expected rows appear, then compares
 * rows and the centre pixel of the stored picture blobs against what the tree asked for. tearDown
 * clears the property, so no later test inherits a tree.
 */
package com.dorverex.android.picturepuzzle

import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ContentUpdateTest {
    /**
     * The JUnit rule deletes the PNGs and tree files after each test.
     */
    @get:Rule val dir = TemporaryFolder()
    /**
     * Answers in the Question table are matched against expr.reProcess of the answer, because that
     * is the form they are stored in.
     */
    private val expr = EvaluateExpr()

    @Before fun setUp() = startHost()
    @After fun tearDown() {
        System.clearProperty("content.server.tree")
        stopHost()
    }

    /** A solid PNG at the size the app stores (so Glide's fitCenter leaves it as it is). */
    private fun png(name: String, colour: Int, width: Int = 120, height: Int = 120): String {
        val file = File(dir.root, name)
        // Every pixel gets the one colour, so the single pixel that pixel() reads back is enough
        // to identify which picture was stored.
        file.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(colour) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.absolutePath
    }

    /** Writes the server's tree from the bodies of its three branches and points the app at it. */
    private fun serve(category: String, question: String, clue: String) {
        val tree = dir.newFile()
        // The helper adds the braces around each branch, so each argument holds only the
        // comma-separated entries.
        tree.writeText("""{"Category": {$category}, "Question": {$question}, "Clue": {$clue}}""")
        System.setProperty("content.server.tree", tree.path)
    }

    /** Starts the app and waits up to 10 s, while the picture loads run, until [done] holds. */
    private fun startAndWait(db: SQLiteDatabase, done: SQLiteDatabase.() -> Boolean) {
        launch<MainActivity>()
        val end = System.currentTimeMillis() + 10_000
        // Idles the main looper and sleeps between checks, so the background picture loads can
        // finish and post their results back.
        while (!db.done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        // Checked once more after the deadline, so a timeout fails with a message instead of
        // passing silently.
        assertTrue("database not brought up to date in time", db.done())
    }

    /**
     * The argument is appended after FROM, so it names the table and may carry its own WHERE
     * clause, such as "Category WHERE description = 'SPORTS'".
     */
    private fun SQLiteDatabase.count(where: String) = int("SELECT COUNT(*) FROM $where")
    /**
     * Each row becomes its column values joined by "|", with null shown as an empty string, for
     * example "FOOD|20|30|2|70".
     */
    private fun SQLiteDatabase.rows(query: String) = rawQuery(query, null).use { c ->
        generateSequence { if (c.moveToNext()) (0 until c.columnCount).joinToString("|") { c.getString(it) ?: "" } else null }.toList() }
    /**
     * Decodes the blob in the first column of the first row and reads (60, 60), the centre of the
     * default 120 by 120 image.
     */
    private fun SQLiteDatabase.pixel(query: String) =
        rawQuery(query, null).use { it.moveToFirst(); it.getBlob(0) }.let { BitmapFactory.decodeByteArray(it, 0, it.size).getPixel(60, 60) }
    /**
     * A snapshot of every content row, compared before and after a run to show that nothing else
     * changed.
     */
    private fun SQLiteDatabase.content() = rows("SELECT category_id, description, reward, cost, ads_interval, points FROM Category") +
        rows("SELECT question_id, category_id, answer, remarks, isdone FROM Question") + rows("SELECT * FROM Clue")
    private fun question(answer: String) = "Question WHERE answer = '${expr.reProcess(answer)}'"

    @Test
    fun bringsTheDatabaseUpToDateFromTheServer() {
        val db = appDatabase()
        // Player progress is seeded here so the test can show that updates keep it: 70 points, a
        // done question and a used clue.
        db.execSQL("UPDATE Category SET points = 70 WHERE category_id = 2")
        db.execSQL("UPDATE Question SET isdone = 1 WHERE question_id = 5")
        db.execSQL("UPDATE Clue SET used = 1 WHERE question_id = 1")
        val sports = png("sports.png", Color.RED)
        serve(""""a": {"name": "Sports", "pictureUrl": "$sports", "cost": 25, "reward": 15, "ads_interval": 4, "mode": "insert"},
                 "b": {"name": "Food", "pictureUrl": "$sports", "cost": 30, "reward": 20, "ads_interval": 2, "mode": "update"},
                 "c": {"name": "Seasons", "mode": "delete"}""",
              """"a": {"answer": "Ball", "category": "Sports", "pictureUrl": "${png("ball.png", Color.BLUE, 420, 297)}", "remarks": "Round.", "mode": "insert"},
                 "b": {"answer": "Bread", "category": "Food", "pictureUrl": "${png("bread.png", Color.GREEN, 420, 297)}", "remarks": "Toasted.", "mode": "update"},
                 "c": {"answer": "Pizza", "category": "Food", "mode": "delete"}""",
              """"a": {"answer": "Zebra", "category": "Animals", "clue": "Stripes.", "cost": 35, "mode": "insert"},
                 "b": {"answer": "Lion", "category": "Animals", "clue": "Roars.", "cost": 45, "mode": "update"},
                 "c": {"answer": "Ice Cream", "category": "Food", "mode": "delete"}""")

        // The wait covers one insert and one update in each branch, so the run has got past all
        // three branches before the checks start.
        startAndWait(db) { count("Category WHERE description = 'SPORTS'") == 1 && count(question("BALL")) == 1 &&
                rows("SELECT remarks FROM Question WHERE question_id = 5") == listOf("Toasted.") && count("Category WHERE category_id = 2 AND reward = 20") == 1 }

        // FOOD takes its reward 20, cost 30 and interval 2 from the tree but keeps the 70 points
        // set above. The name "Sports" is stored upper case as SPORTS.
        assertEquals(listOf("ANIMALS|10|20|3|0", "FOOD|20|30|2|70", "PLACES|20|30|5|0", "SPORTS|15|25|4|0"),
            db.rows("SELECT description, reward, cost, ads_interval, points FROM Category ORDER BY description"))
        assertEquals(Color.RED, db.pixel("SELECT picture FROM Category WHERE description = 'SPORTS'"))
        assertEquals(listOf("SPORTS|Round.|0"), db.rows("SELECT description, remarks, isdone FROM Category JOIN Question USING (category_id) WHERE answer = '${expr.reProcess("BALL")}'"))
        assertEquals(Color.BLUE, db.pixel("SELECT picture FROM ${question("BALL")}"))
        // Question 5 takes its new remarks and picture from the update but stays done.
        assertEquals(listOf("2|Toasted.|1"), db.rows("SELECT category_id, remarks, isdone FROM Question WHERE question_id = 5"))
        assertEquals(Color.GREEN, db.pixel("SELECT picture FROM Question WHERE question_id = 5"))
        // The delete for Pizza removed question 6.
        assertEquals(0, db.count("Question WHERE question_id = 6"))
        // The Lion clue takes its new text and cost 45 but keeps its used flag of 1. Zebra,
        // question 3, gets the inserted clue.
        assertEquals(listOf("1|Roars.|45|1", "3|Stripes.|35|0", "8|Everest is the highest one.|40|0"), db.rows("SELECT * FROM Clue ORDER BY question_id"))

        val list = launch<CategoryActivity>(Intent(RuntimeEnvironment.getApplication(), CategoryActivity::class.java).putExtra("source", "CategoryButton"))
            .get().findViewById<RecyclerView>(R.id.RecyclerViewCategory)
        // Reads the names from the list rows the RecyclerView has laid out.
        val names = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.textViewCategory).text.toString() }
        assertTrue(names.toString(), "Sports" in names)
    }

    @Test
    fun eachModeDoesNothingWhereItsConditionFails() {
        val db = appDatabase()
        val before = db.content()
        val garden = png("garden.png", Color.RED)
        val tiger = png("tiger.png", Color.BLUE, 420, 297)
        serve(""""a": {"name": "animals", "pictureUrl": "$garden", "cost": 1, "reward": 99, "ads_interval": 1, "mode": "insert"},
                 "b": {"name": "Toys", "pictureUrl": "$garden", "cost": 1, "reward": 1, "ads_interval": 1, "mode": "update"},
                 "c": {"name": "Garden", "pictureUrl": "$garden", "cost": 1, "reward": 1, "ads_interval": 1, "mode": "insert"}""",
              """"a": {"answer": "lion", "category": "Animals", "pictureUrl": "$tiger", "remarks": "Changed.", "mode": "insert"},
                 "b": {"answer": "Cat", "category": "Animals", "pictureUrl": "$tiger", "remarks": "Meows.", "mode": "update"},
                 "c": {"answer": "Pizza", "category": "Animals", "mode": "delete"},
                 "d": {"answer": "Tiger", "category": "Animals", "pictureUrl": "$tiger", "remarks": "Stripes.", "mode": "insert"}""",
              """"a": {"answer": "Lion", "category": "Animals", "clue": "Changed.", "cost": 1, "mode": "insert"},
                 "b": {"answer": "Zebra", "category": "Animals", "clue": "Changed.", "cost": 1, "mode": "update"},
                 "c": {"answer": "Mountain", "category": "Animals", "mode": "delete"}""")

        // Garden and Tiger are inserted; any other picture load would end about when theirs do.
        startAndWait(db) { count("Category WHERE description = 'GARDEN'") == 1 && count(question("TIGER")) == 1 }
        // Gives any picture loads still running time to post back before the final comparison.
        repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }

        // Leaves out only the rows for the GARDEN category and the TIGER question; everything else
        // must equal the snapshot.
        assertEquals(before, db.content().filterNot { "GARDEN" in it || expr.reProcess("TIGER") in it })
    }

    @Test
    fun failedSignInOrUnreadableTreeShowsWhyAndChangesNothing() {
        val db = appDatabase()
        val before = db.content()
        System.clearProperty("content.server.tree") // no server, even if one was set for the run
        launch<MainActivity>()
        // With no tree configured, the sign-in fails and the toast says why.
        assertEquals("Failed to log in: The content server can't be reached", ShadowToast.getTextOfLatestToast())

        // A file that cannot be parsed as a tree makes the check abort.
        System.setProperty("content.server.tree", dir.newFile().apply { writeText("not a tree") }.path)
        launch<MainActivity>()
        assertEquals("Checking of new content aborted!", ShadowToast.getTextOfLatestToast())
        // Neither failed run touched the content.
        assertEquals(before, db.content())
    }
}
