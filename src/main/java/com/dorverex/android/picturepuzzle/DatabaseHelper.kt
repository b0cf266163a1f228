/*
 * Keeps a picture-and-answer game's progress in a SQLite file that ships as an app asset.
 * createDataBase copies the asset into place when the file can't be opened, and openDataBase must
 * run before any other method, because every query dereferences myDataBase with !!. Questions
 * belong to categories: solving one marks Question.isdone and adds the category's reward to
 * Category.points, while buying letters (Hint) or a clue (Clue) subtracts a cost from that same
 * balance. The Current and Settings tables hold the active category, the last question and the
 * sound flag, and getOpenCategory writes Current as a side effect. The remaining methods read
 * lookups and progress figures, and upsert questions, categories and clues that arrive as bitmaps
 * plus model objects.
 */
package com.dorverex.android.picturepuzzle

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Random
import kotlin.math.roundToInt

/**
 * The helper is built with version 1 and no cursor factory. onCreate and onUpgrade are empty, so
 * the schema comes from the copied asset rather than from this helper.
 */
class DatabaseHelper(private val myContext: Context) : SQLiteOpenHelper(myContext, DB_NAME, null, 1) {

    /**
     * Set only by openDataBase and released in close. Every query method uses it with !!, so
     * calling one before openDataBase throws NullPointerException.
     */
    private var myDataBase: SQLiteDatabase? = null
    /**
     * Holds the reward last read by updatePoints; it is overwritten on each call before it is
     * added.
     */
    private var point = 10
    /**
     * Holds the letter cost last read by buyLetter; it is overwritten on each call before it is
     * subtracted.
     */
    private var cost = 50
    /**
     * Recursion guard for getQuestion: it is 0 outside a call and 1 while the fallback lookup
     * runs.
     */
    private var counter = 0
    /**
     * Used only by updateQuestion, which transforms the upper-cased answer with it before the
     * answer is stored and matched.
     */
    private val exprHelper = EvaluateExpr()

    /**
     * Copies only when checkDataBase reports that the file can't be opened, so an existing file
     * and the progress in it are left untouched. readableDatabase is touched first so
     * SQLiteOpenHelper opens or creates its own database before the copy. An IOException from the
     * copy is rethrown as an Error, which a catch of Exception does not intercept.
     */
    @Throws(IOException::class)
    fun createDataBase() {
        if (!checkDataBase()) {
            this.readableDatabase
            try {
                copyDataBase()
            } catch (e: IOException) {
                throw Error("Error copying database")
            }

        }
    }

    /**
     * Returns true only when the file at the computed path opens read-only. An SQLiteException
     * from a missing or unreadable file is swallowed and gives false, and the handle is closed
     * straight away because the check is its only use.
     */
    private fun checkDataBase(): Boolean {
        var checkDB: SQLiteDatabase? = null
        try {
            val myPath = myContext.getDatabasePath(DB_NAME)
            // The path is getDatabasePath's absolute path with DB_NAME appended. copyDataBase and
            // openDataBase build it the same way, and all three must agree, or the check, the copy
            // and the open would touch different files.
            val databaseFilePath = myPath.absolutePath + DB_NAME

            checkDB = SQLiteDatabase.openDatabase(databaseFilePath, null, SQLiteDatabase.OPEN_READONLY)
        } catch (e: SQLiteException) { }

        checkDB?.close()
        return if (checkDB != null) true else false
    }

    @Throws(IOException::class)
    private fun copyDataBase() {
        // DB_NAME is the name of both the asset and the target file.
        val myInput = myContext.assets.open(DB_NAME)
        val myPath = myContext.getDatabasePath(DB_NAME)
        val outFileName = myPath.absolutePath + DB_NAME

        // FileOutputStream creates or truncates the target, so a partial earlier file is replaced.
        val myOutput = FileOutputStream(outFileName)

        //transfers bytes from the input file to the output file
        val buffer = ByteArray(1024)
        // read returns -1 at the end of the stream, which ends the loop; each pass writes only the
        // bytes actually read. For example, a 2500-byte asset is written as 1024, 1024 and 452
        // bytes.
        var length = myInput.read(buffer)
        while (length > 0){
            myOutput.write(buffer, 0, length)
            length = myInput.read(buffer)
        }

        //Close the streams
        myOutput.flush()
        myOutput.close()
        myInput.close()

    }

    /**
     * Opens the file read-write at the same computed path. SQLiteException, a subclass of
     * SQLException, propagates when the file is missing, so createDataBase has to succeed first.
     */
    @Throws(SQLException::class)
    fun openDataBase(){
        val myPath = myContext.getDatabasePath(DB_NAME)
        val dbPath = myPath.absolutePath + DB_NAME

        myDataBase = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE)
    }

    /**
     * Closes the handle from openDataBase before SQLiteOpenHelper closes its own. myDataBase is
     * not set back to null, so openDataBase must be called again before the helper is reused.
     */
    @Synchronized
    override fun close(){
        if(myDataBase != null) myDataBase!!.close()
        super.close()
    }

    /**
     * Left empty: the tables come from the copied asset.
     */
    override fun onCreate(db: SQLiteDatabase) {

    }

    /**
     * No migration runs here; the stored schema is whatever the asset holds.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

    }

    /**
     * There is no where clause, so the value lands in points of every Category row; the
     * changed-row count is only logged. A null points stores SQL NULL.
     */
    fun updateScore(points: Int?){
        val values = ContentValues()
        values.put("points", points)

        val rows = myDataBase!!.update("Score", values, null, null)
        if (rows >= 1){
            Log.v("@@@WWe", "Record updated")
        } else {
            Log.v("@@@WWe", "Not updated")
        }
    }

    /**
     * The two updates are independent: each only logs its row count, and a miss in one does not
     * stop the other.
     */
    fun updateScore(points: Int?, question_id: Int?, answer: String){
        val values = ContentValues()
        values.put("points", points)

        // Sets the points value on the question's Category row, then marks only the matching
        // Answer row done.
        var rows = myDataBase!!.update("Category", values, "category_id = (SELECT category_id FROM Question WHERE question_id = ?)", arrayOf(question_id.toString()))
        if (rows >= 1){
            Log.v("@@@WWe", "Score updated")
        } else {
            Log.v("@@@WWe", "Score Not updated")
        }

        val dbValue = ContentValues()
        // ContentValues binds a Boolean as an integer, so isDone is stored as 1.
        dbValue.put("isDone", true)

        // question_id is interpolated while answer is bound as an argument. A null question_id
        // renders as "question_id = null", which SQL never treats as true, so no Answer row
        // changes.
        rows = myDataBase!!.update("Answer", dbValue, "question_id = $question_id and answer = ?", arrayOf(answer))
        if (rows >= 1){
            Log.v("@@@WWe", "Answer updated")
        } else {
            Log.v("@@@WWe", "Answer Not updated")
        }
    }

    /**
     * There is no where clause, so currentlevel is written on every Category row.
     */
    fun updateLevel(level: Int?){
        val values = ContentValues()
        values.put("currentlevel", level)

        val rows = myDataBase!!.update("Category", values, null, null)
        if (rows >= 1){
            Log.v("@@@WWe", "Record updated")
        } else {
            Log.v("@@@WWe", "Not updated")
        }
    }

    /**
     * MAX yields a single row, so the loop body runs once and keeps that value.
     */
    fun getMaxQuestion(): Int{
        val query = "SELECT MAX(question_id) maxQuestion FROM Question"
        val c = myDataBase!!.rawQuery(query, null)
        var maxQuestion = 0
        if(c.count > 0){
            c.moveToFirst()
            do{
                maxQuestion = c.getInt(c.getColumnIndex("maxQuestion"))
            } while (c.moveToNext())
        }
        c.close()
        return maxQuestion
    }

    /**
     * Current is read as a single row; if it held several, the loop would leave the last row's
     * question_id. An empty table returns 0.
     */
    fun getLastQuestionAnswered(): Int{
        val query = "SELECT question_id FROM Current"
        val c = myDataBase!!.rawQuery(query, null)
        var qID = 0
        if(c.count > 0){
            c.moveToFirst()
            do{
                qID = c.getInt(c.getColumnIndex("question_id"))
            } while (c.moveToNext())
        }
        c.close()
        return qID
    }

    /**
     * Returns the lowest open question across all categories, not only the current one.
     */
    fun getQuestionID(): Int{
        val query = "SELECT MIN(question_id) question_id FROM Question WHERE isdone = 0"
        val c = myDataBase!!.rawQuery(query, null)
        var qID = 0
        if(c.count > 0){
            c.moveToFirst()
            qID = c.getInt(c.getColumnIndex("question_id"))
        }
        c.close()
        return qID
    }

    /**
     * Joins the question to its category to return the description. The result is "" when the
     * question has no row or its category_id has no Category row, because the INNER JOIN drops it.
     */
    fun getCategoryByQuestionID(questionID: Int): String{
        val query = "SELECT description AS category " +
                    "FROM Question A " +
                    "INNER JOIN Category B " +
                    "ON A.category_id = B.category_id " +
                    "WHERE A.question_id = ${questionID.toString()}"
        val c = myDataBase!!.rawQuery(query, null)
        var category = ""
        if(c.count > 0){
            c.moveToFirst()
            category = c.getString(c.getColumnIndex("category"))
        }
        c.close()
        return category
    }

    fun getCategoryIDByQuestionID(questionID: Int): Int{
        val query = "SELECT category_id FROM Question WHERE question_id = ${questionID.toString()}"
        val c = myDataBase!!.rawQuery(query, null)
        var categoryID = 0
        if(c.count > 0){
            c.moveToFirst()
            categoryID = c.getInt(c.getColumnIndex("category_id"))
        }
        c.close()
        return categoryID
    }

    /**
     * Callers pass the name upper-cased (getQuestionID, updateQuestion, updateCategory), which
     * matches how updateCategory stores descriptions. The result is 0 when no row matches.
     */
    fun getCategoryIDByName(description: String): Int{
        val query = "SELECT category_id FROM Category WHERE description = ?"
        val c = myDataBase!!.rawQuery(query, arrayOf(description))
        var categoryID = 0
        if(c.count > 0){
            c.moveToFirst()
            categoryID = c.getInt(c.getColumnIndex("category_id"))
        }
        c.close()
        return categoryID
    }

    /**
     * Resolves the upper-cased category name first, then matches the exact answer, bound as an
     * argument, inside that category. The result is 0 when no row matches.
     */
    fun getQuestionID(answer: String, category: String): Int{
        val categoryID = getCategoryIDByName(category.toUpperCase())

        val query = "SELECT question_id FROM Question WHERE answer = ? AND category_id = ${categoryID.toString()}"
        val c = myDataBase!!.rawQuery(query, arrayOf(answer))
        var questionID = 0
        if(c.count > 0){
            c.moveToFirst()
            questionID = c.getInt(c.getColumnIndex("question_id"))
        }
        c.close()
        return questionID
    }

    /**
     * Returns the answer column for the question, or "" when there is no row.
     */
    fun getSecretWord(questionID: Int): String{
        val query = "SELECT answer FROM Question WHERE question_id = ${questionID.toString()}"
        val c = myDataBase!!.rawQuery(query, null)
        var secretWord = ""
        if(c.count > 0){
            c.moveToFirst()
            secretWord = c.getString(c.getColumnIndex("answer"))
        }
        c.close()
        return secretWord
    }

    fun getCategoryByCategoryID(categoryID: Int): String{
        val query = "SELECT description AS category " +
                "FROM Category " +
                "WHERE category_id = ${categoryID.toString()}"
        val c = myDataBase!!.rawQuery(query, null)
        var category = ""
        if(c.count > 0){
            c.moveToFirst()
            category = c.getString(c.getColumnIndex("category"))
        }
        c.close()
        return category
    }

    /**
     * Builds progress text from the done count plus one over the category total. For example, 3 of
     * 10 questions done gives "4 of 10".
     */
    fun getLevel(categoryID: Int): String{
        var level = ""
        var totalItems = ""

        //level
        var query = "SELECT COUNT(*) count FROM Question WHERE isdone = 1 AND category_id = ${categoryID.toString()}"
        var c = myDataBase!!.rawQuery(query, null)
        if(c.count > 0){
            c.moveToFirst()
            level = (c.getInt(c.getColumnIndex("count")) + 1).toString()
        }
        c.close()

        //total items
        query = "SELECT COUNT(*) count FROM Question WHERE category_id = ${categoryID.toString()}"
        c = myDataBase!!.rawQuery(query, null)
        if(c.count > 0){
            c.moveToFirst()
            totalItems = c.getInt(c.getColumnIndex("count")).toString()
        }
        c.close()

        return "$level of $totalItems"
    }

    /**
     * Returns the points balance of one category, or 0 when the category has no row.
     */
    fun getPoints(categoryID: Int): Int{
        val query = "SELECT points FROM Category WHERE category_id = ${categoryID.toString()}"
        val c = myDataBase!!.rawQuery(query, null)
        var points = 0
        if(c.count > 0){
            c.moveToFirst()
            points = c.getInt(c.getColumnIndex("points"))
        }
        c.close()
        return points
    }

    /**
     * Sums the points of all categories. updatePoints and savePurchasedPoints add to these
     * per-category balances, and buyLetter and buyClue subtract from them.
     */
    fun getPoints(): Int{
        val query = "SELECT SUM(points) AS points FROM Category"
        val c = myDataBase!!.rawQuery(query, null)
        var points = 0
        if(c.count > 0){
            c.moveToFirst()
            points = c.getInt(c.getColumnIndex("points"))
        }
        c.close()
        return points
    }

    /**
     * The overall level is the number of done questions plus one; for example, 12 done gives level
     * 13.
     */
    fun getLevel(): Int{
        val query = "SELECT COUNT(*) AS level FROM Question WHERE isdone = 1"
        val c = myDataBase!!.rawQuery(query, null)
        var level = 0
        if(c.count > 0){
            c.moveToFirst()
            level = c.getInt(c.getColumnIndex("level"))
        }
        c.close()
        level += 1
        return level
    }

    /**
     * Returns the per-category amount that updatePoints credits for a solved question.
     */
    fun getReward(categoryID: Int): Int{
        val query = "SELECT reward FROM Category WHERE category_id = $categoryID"
        val c = myDataBase!!.rawQuery(query, null)
        var points = 0
        if(c.count > 0){
            c.moveToFirst()
            points = c.getInt(c.getColumnIndex("reward"))
        }
        c.close()
        return points
    }

    /**
     * Returns the per-category price that buyLetter charges for each letter.
     */
    fun getCost(categoryID: Int): Int{
        val query = "SELECT cost FROM Category WHERE category_id = $categoryID"
        val c = myDataBase!!.rawQuery(query, null)
        var points = 0
        if(c.count > 0){
            c.moveToFirst()
            points = c.getInt(c.getColumnIndex("cost"))
        }
        c.close()
        return points
    }

    /**
     * The default of 5 applies only when the category row is missing; a present row returns its
     * stored value.
     */
    fun getAdsInterval(categoryID: Int): Int{
        val query = "SELECT ads_interval FROM Category WHERE category_id = $categoryID"
        val c = myDataBase!!.rawQuery(query, null)
        var result = 5
        if(c.count > 0){
            c.moveToFirst()
            result = c.getInt(c.getColumnIndex("ads_interval"))
        }
        c.close()
        return result
    }

    fun getAdsCounter(categoryID: Int): Int{
        val query = "SELECT ads_counter FROM Category WHERE category_id = $categoryID"
        val c = myDataBase!!.rawQuery(query, null)
        var result = 0
        if(c.count > 0){
            c.moveToFirst()
            result = c.getInt(c.getColumnIndex("ads_counter"))
        }
        c.close()
        return result
    }

    /**
     * A reset writes 1 rather than 0; otherwise the stored counter goes up by one. initializeDB
     * and initFirstRun set it to 0 instead.
     */
    fun updateAdsCounter(categoryID: Int, reset: Boolean){
        if(reset){
            myDataBase!!.execSQL("UPDATE Category SET ads_counter = 1 WHERE category_id = $categoryID")
        } else {
            myDataBase!!.execSQL("UPDATE Category SET ads_counter = ads_counter + 1 WHERE category_id = $categoryID")
        }
    }

    /**
     * Returns the cursor still open and, when it is non-empty, already on its first row. The
     * caller owns it and must close it; an empty cursor comes back unpositioned.
     */
    fun getBoughtLetters(questionID: Int): Cursor {
        val query = "SELECT letter, position FROM Hint WHERE question_id = ${questionID.toString()}"
        val c = myDataBase!!.rawQuery(query, null)
        if(c.count > 0){
            c.moveToFirst()
        }
        return c
    }

    fun getCurrentCategoryID(): Int{
        val query = "SELECT category_id FROM Current"
        val c = myDataBase!!.rawQuery(query, null)
        var category = 0
        if(c.count > 0){
            c.moveToFirst()
            category = c.getInt(c.getColumnIndex("category_id"))
        }
        c.close()
        return category
    }

    /**
     * getOpenCategory also rewrites Current.category_id, so the fallback changes the active
     * category. For example, if category 3 is finished and category 1 still has open questions,
     * Current becomes 1 and category 1's lowest open question is returned.
     */
    fun getQuestion(categoryID: Int): Int {
        val query = "SELECT MIN(question_id) question_id FROM Question WHERE isdone = 0 AND category_id = $categoryID"
        val c = myDataBase!!.rawQuery(query, null)
        var questionID = 0
        if(c.count > 0){
            c.moveToFirst()
            questionID = c.getInt(c.getColumnIndex("question_id"))
        }
        c.close()

        // Falls back to the lowest category that still has open questions, once per call: counter
        // stops the inner call from falling back again. If that category is also empty, 0 is
        // returned.
        if(questionID == 0 && counter == 0){
            counter++
            questionID = getQuestion(getOpenCategory()) //get next open category
            // Reset so that the next top-level call may fall back again.
            counter = 0
        }
        return questionID
    }

    /**
     * Draws a random id from 1 to the question count and returns it when that row exists, or 0
     * otherwise; isdone is not checked, so finished questions can be drawn. At least one question
     * must exist: a count of 0 makes the range 1..0, and nextInt(0) throws
     * IllegalArgumentException.
     */
    fun getAnyQuestion(): Int{
        val max = getTotalQuestions()
        val random = (1..max).random()

        val query = "SELECT MIN(question_id) question_id FROM Question WHERE question_id = ${random.toString()}"
        val c = myDataBase!!.rawQuery(query, null)
        var questionID = 0
        if(c.count > 0){
            c.moveToFirst()
            questionID = c.getInt(c.getColumnIndex("question_id"))
        }
        c.close()

        return questionID
    }

    /**
     * Returns the lowest category id that still has an unfinished question. Whenever the cursor
     * has a row, it also writes that id into Current.
     */
    fun getOpenCategory(): Int{
        val query = "SELECT MIN(category_id) category_id FROM Question WHERE isdone = 0"
        val c = myDataBase!!.rawQuery(query, null)
        var categoryID = 0
        if(c.count > 0){
            c.moveToFirst()
            categoryID = c.getInt(c.getColumnIndex("category_id"))
            updateCurrentCategory(categoryID)
        }
        c.close()
        return categoryID
    }

    /**
     * Reads the remarks column, not the Clue table (see getClueText). The fallback text is
     * returned only when the question row is missing.
     */
    fun getClue(questionID: Int): String{
        var clue = "sorry, clue is not available"
        val query = "SELECT remarks FROM Question WHERE question_id = $questionID"
        val c = myDataBase!!.rawQuery(query, null)
        if(c.count > 0){
            c.moveToFirst()
            clue = c.getString(c.getColumnIndex("remarks"))
        }
        c.close()
        return clue
    }

    /**
     * Member extension used by getAnyQuestion; both ends are inclusive. For 1..40, nextInt(40)
     * yields 0..39, and adding start gives 1..40.
     */
    private fun IntRange.random() =
        Random().nextInt((endInclusive + 1) - start) +  start

    /**
     * Counts all questions, done or not.
     */
    private fun getTotalQuestions(): Int{
        val query = "SELECT COUNT(*) AS count FROM Question"
        val c = myDataBase!!.rawQuery(query, null)
        var count = 0
        if(c.count > 0){
            c.moveToFirst()
            count = c.getInt(c.getColumnIndex("count"))
        }
        c.close()
        return count
    }

    /**
     * Resets progress for a new game: every question reopens, every balance and ad counter is
     * zeroed, and bought letters and clues are cleared. Current, Settings and stored keyboards are
     * left as they are.
     */
    fun initializeDB(){
        myDataBase!!.execSQL("UPDATE Question SET isdone = 0")
        myDataBase!!.execSQL("UPDATE Category SET points = 0, ads_counter = 0")
        myDataBase!!.execSQL("DELETE FROM Hint")
        myDataBase!!.execSQL("UPDATE CLUE SET used = 0")
    }

    /**
     * Sets up a first run only when Current holds no question id, so once Current has one, later
     * calls change nothing. The setup points Current at category 1, question 1, turns sound on,
     * clears keyboards and zeroes ad counters. Unlike initializeDB, it leaves points and isdone
     * alone.
     */
    fun initFirstRun(){
        val query = "SELECT MIN(question_id) AS question_id FROM Current"
        val c = myDataBase!!.rawQuery(query, null)
        var questionID = 0
        if(c.count > 0){
            c.moveToFirst()
            questionID = c.getInt(c.getColumnIndex("question_id"))
        }
        c.close()

        //when no record yet, initialize category ads_counter and user data in current and settings
        if(questionID == 0){
            myDataBase!!.execSQL("DELETE FROM Current")
            myDataBase!!.execSQL("INSERT INTO Current (category_id, question_id) VALUES (1, 1)")

            myDataBase!!.execSQL("DELETE FROM Settings")
            myDataBase!!.execSQL("INSERT INTO Settings (sound) VALUES (1)")

            myDataBase!!.execSQL("UPDATE Question SET keyboard = ''")
            myDataBase!!.execSQL("UPDATE Category SET ads_counter = 0")
        }
    }

    /**
     * Credits the category's reward and marks the question done. A missing category row is first
     * inserted with only its id, so its reward and points come from column defaults. The reward is
     * added on every call, even for a question that is already done; a reward of 10 paid twice
     * adds 20.
     */
    fun updatePoints(categoryID: Int, questionID: Int){
        //check category
        val queryCategory = "SELECT category_id FROM Category WHERE category_id = ${categoryID.toString()}"
        val c = myDataBase!!.rawQuery(queryCategory, null)
        if(c.count == 0){
            myDataBase!!.execSQL("INSERT INTO Category (category_id) VALUES (${categoryID.toString()})")
        }
        c.close()

        //fetch reward points
        point = getReward(categoryID)

        myDataBase!!.execSQL("UPDATE Category SET points = points + $point WHERE category_id = $categoryID")
        myDataBase!!.execSQL("UPDATE Question SET isdone = 1 WHERE question_id = $questionID")
    }

    /**
     * Uses the same insert-if-missing step as updatePoints, then adds coins to that category's
     * points; a negative value would subtract.
     */
    fun savePurchasedPoints(categoryID: Int, coins: Int){
        //check category
        val queryCategory = "SELECT category_id FROM Category WHERE category_id = ${categoryID.toString()}"
        val c = myDataBase!!.rawQuery(queryCategory, null)
        if(c.count == 0){
            myDataBase!!.execSQL("INSERT INTO Category (category_id) VALUES (${categoryID.toString()})")
        }
        c.close()

        myDataBase!!.execSQL("UPDATE Category SET points = points + ${coins.toString()} WHERE category_id = ${categoryID.toString()}")
    }

    /**
     * Records a bought letter once per question, letter and position, with the letter bound as an
     * argument. The category's cost is charged on every call, including when the hint already
     * existed. The category is looked up from the question, so a question id with no row charges
     * category_id 0.
     */
    fun buyLetter(questionID: Int, letter: String, position: Int){
        //check hint
        val query = "SELECT question_id FROM Hint WHERE question_id = ${questionID.toString()} AND letter = ? AND position = ${position.toString()}"
        val c = myDataBase!!.rawQuery(query, arrayOf(letter))
        if(c.count == 0){
            myDataBase!!.execSQL("INSERT INTO Hint (question_id, letter, position) VALUES (${questionID.toString()}, ?, ${position.toString()})", arrayOf(letter))
        }
        c.close()

        //fetch buying cost
        val categoryID = getCategoryIDByQuestionID(questionID)
        cost = getCost(categoryID)

        myDataBase!!.execSQL("UPDATE Category SET points = points - $cost WHERE category_id = $categoryID")
    }

    /**
     * Adds one entry per Hint row in cursor order. The same position appears twice if it was
     * bought with two different letters.
     */
    fun getAllPositionBought(questionID: Int): List<Int>{
        val listPositions: MutableList<Int> = mutableListOf()
        val query = "SELECT position FROM Hint WHERE question_id = ${questionID.toString()}"
        val c = myDataBase!!.rawQuery(query, null)
        if(c.count > 0){
            c.moveToFirst()
            do{
                listPositions.add(c.getInt(c.getColumnIndex("position")))
            } while (c.moveToNext())
        }
        c.close()
        return listPositions
    }


    /**
     * There is no where clause, so every Current row gets the id.
     */
    fun updateCurrentCategory(categoryID: Int){
        val query = "UPDATE Current SET category_id = ${categoryID.toString()}"
        myDataBase!!.execSQL(query)
    }

    /**
     * Decodes the picture blob of the question row. BitmapFactory returns null for bytes it can't
     * decode, and null is also returned when no row matches.
     */
    fun getImage(questionID: Int): Bitmap?{
        var bitmap: Bitmap? = null
        val query = "SELECT picture FROM Question WHERE question_id = ${questionID.toString()}"
        val c = myDataBase!!.rawQuery(query, null)
        if(c.count > 0) {
            c.moveToFirst()

            var blob: ByteArray
            blob = c.getBlob(c.getColumnIndex("picture"))
            bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.size)
        }
        c.close()
        return bitmap
    }

    /**
     * Decodes a category picture the same way; both getAllItemsDone overloads call it once per
     * row.
     */
    private fun getCategoryImage(categoryID: Int): Bitmap?{
        var bitmap: Bitmap? = null
        val query = "SELECT picture FROM Category WHERE category_id = $categoryID"
        val c = myDataBase!!.rawQuery(query, null)
        if(c.count > 0) {
            c.moveToFirst()

            var blob = c.getBlob(c.getColumnIndex("picture"))
            bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.size)
        }
        c.close()
        return bitmap
    }

    /**
     * Returns one entry per category that has at least one question, ordered by description; the
     * INNER JOIN drops categories without questions. Progress is done over total as a percentage,
     * computed in doubles: 3 of 8 gives 37.5, which rounds to 38. With withProgressOnly set, only
     * categories whose progress is above 0 are kept.
     */
    fun getAllCategories(withProgressOnly: Boolean): ArrayList<Category>{
        var list = ArrayList<Category>()

        val query = "SELECT DISTINCT C.category_id " +
                    "     , C.description AS itemDescription " +
                    "     , C.picture AS itemPicture " +
                    "     , COUNT(Q.question_id) AS totalItems " +
                    "     , SUM(Q.isdone) AS doneItems " +
                    " FROM Category C " +
                    " INNER JOIN Question Q " +
                    " ON C.category_id = Q.category_id " +
                    " GROUP BY C.category_id, C.description " +
                    " ORDER BY C.description"

        val c = myDataBase!!.rawQuery(query, null)
        if(c.count > 0){
            c.moveToFirst()
            do{
                val category_id = c.getInt(c.getColumnIndex("category_id"))
                val categoryDescription = c.getString(c.getColumnIndex("itemDescription"))
                val doneItems = c.getDouble(c.getColumnIndex("doneItems"))
                val totalItems = c.getDouble(c.getColumnIndex("totalItems"))

                var blob = c.getBlob(c.getColumnIndex("itemPicture"))
                val bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.size)

                val progress = if (totalItems > 0) (doneItems / totalItems) * 100 else 0.0

                if(withProgressOnly){
                    if(progress > 0){
                        list.add(Category(category_id, bitmap, categoryDescription, progress.roundToInt()))
                    }
                } else {
                    list.add(Category(category_id, bitmap, categoryDescription, progress.roundToInt()))
                }

            } while (c.moveToNext())
        }

        c.close()
        return list
    }

    /**
     * Lists solved questions across all categories, ordered by category id, then question id.
     * Grouping by answer merges two solved questions with the same answer in one category into one
     * entry. Each row's category picture is loaded by a separate query.
     */
    fun getAllItemsDone(): ArrayList<ItemsDone>{
        var list = ArrayList<ItemsDone>()

        val query = "SELECT DISTINCT C.category_id " +
                    "     , Q.question_id " +
                    "     , Q.answer " +
                    "     , C.description AS categoryDescription " +
                    "     , Q.remarks " +
                    " FROM Category C " +
                    " INNER JOIN Question Q " +
                    " ON C.category_id = Q.category_id " +
                    " WHERE Q.isdone = 1 " +
                    " GROUP BY C.category_id, C.description, Q.answer " +
                    " ORDER BY C.category_id, Q.question_id"
        val c = myDataBase!!.rawQuery(query, null)
        if(c.count > 0){
            c.moveToFirst()
            do{
                val category_id = c.getInt(c.getColumnIndex("category_id"))
                val question_id = c.getInt(c.getColumnIndex("question_id"))
                val answer = c.getString(c.getColumnIndex("answer"))
                val categoryDescription = c.getString(c.getColumnIndex("categoryDescription"))
                val bitmap = getCategoryImage(category_id)
                val remarks = c.getString(c.getColumnIndex("remarks"))

                list.add(ItemsDone(category_id, question_id, answer, categoryDescription, bitmap, remarks))
            } while (c.moveToNext())
        }
        c.close()
        return list
    }

    /**
     * Same as the overload without parameters, but limited to one category id.
     */
    fun getAllItemsDone(categoryID: Int): ArrayList<ItemsDone>{
        var list = ArrayList<ItemsDone>()

        val query = "SELECT DISTINCT C.category_id " +
                    "     , Q.question_id " +
                    "     , Q.answer " +
                    "     , C.description AS categoryDescription " +
                    "     , Q.remarks " +
                    " FROM Category C " +
                    " INNER JOIN Question Q " +
                    " ON C.category_id = Q.category_id " +
                    " WHERE Q.isdone = 1 AND C.category_id = $categoryID " +
                    " GROUP BY C.category_id, C.description, Q.answer " +
                    " ORDER BY C.category_id, Q.question_id"
        val c = myDataBase!!.rawQuery(query, null)
        if(c.count > 0){
            c.moveToFirst()
            do{
                val category_id = c.getInt(c.getColumnIndex("category_id"))
                val question_id = c.getInt(c.getColumnIndex("question_id"))
                val answer = c.getString(c.getColumnIndex("answer"))
                val categoryDescription = c.getString(c.getColumnIndex("categoryDescription"))
                val bitmap = getCategoryImage(category_id)
                val remarks = c.getString(c.getColumnIndex("remarks"))

                list.add(ItemsDone(category_id, question_id, answer, categoryDescription, bitmap, remarks))
            } while (c.moveToNext())
        }
        c.close()
        return list
    }

    /**
     * Counts the done questions in one category; getLevel(categoryID) reports this count plus one.
     */
    fun getCategoryDoneCount(categoryID: Int): Int{
        val query = "SELECT COUNT(*) AS count FROM Question WHERE isdone = 1 AND category_id = $categoryID"
        val c = myDataBase!!.rawQuery(query, null)
        var count = 0
        if(c.count > 0){
            c.moveToFirst()
            count = c.getInt(c.getColumnIndex("count"))
        }
        c.close()
        return count
    }

    /**
     * Upserts a question keyed by its processed answer within its category. question must be
     * non-null with a String category: otherwise the cast throws, and once the cast passes, Kotlin
     * treats question as non-null. The picture is stored as PNG, for which the quality value 90
     * has no effect. Updates keep isdone and skipped, inserts start both at 0, and keyboard is
     * cleared either way. An unknown category name stores category_id 0.
     */
    fun updateQuestion(bitmap: Bitmap, question: Question?){
        val categoryID = getCategoryIDByName((question?.category as String).toUpperCase())
        val answer = exprHelper.reProcess(question.answer.toUpperCase())

        val blob = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 90, blob)
        val bitmapdata = blob.toByteArray()

        val values = ContentValues()
        values.put("category_id", categoryID)
        values.put("answer", answer)
        values.put("picture", bitmapdata)
        values.put("remarks", question.remarks)
        values.put("keyboard", "")

        // update question when already existing, insert otherwise
        val query = "SELECT answer FROM Question WHERE answer = ? AND category_id = $categoryID"
        val c = myDataBase!!.rawQuery(query, arrayOf(answer))
        if(c.count > 0){
            c.moveToFirst()
            myDataBase!!.update("Question", values, "answer = ? AND category_id = $categoryID", arrayOf(answer))
        } else {
            values.put("isdone", 0)
            values.put("skipped", 0)
            myDataBase!!.insert("Question", null, values)
        }
        c.close()
    }

    /**
     * Deletes only the Question row; Hint, Clue and Answer rows for that id are left in place.
     */
    fun deleteQuestion(questionID: Int){
        myDataBase!!.delete("Question", "question_id = $questionID", null)
    }

    /**
     * Upserts a category by its upper-cased name, which is also stored as the description, so
     * getCategoryIDByName finds it later. New rows start with points and ads_counter at 0, and
     * updates leave both as they are. Failures are logged, not thrown.
     */
    fun updateCategory(bitmap: Bitmap, category: fbCategory){
        var categoryID = getCategoryIDByName(category.name.toUpperCase())

        val blob = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 90, blob)
        val bitmapdata = blob.toByteArray()

        val values = ContentValues()
        values.put("description", category.name.toUpperCase())
        values.put("reward", category.reward)
        values.put("cost", category.cost)
        values.put("ads_interval", category.ads_interval)
        values.put("picture", bitmapdata)

        if(categoryID == 0){
            try {
                values.put("points", 0)
                values.put("ads_counter", 0)
                myDataBase!!.insert("Category", null, values)
                Log.d("SQLITE", "new category inserted")
            } catch (e: Exception){
                Log.d("SQLITE", e.message)
            }
        } else {
            try {
                myDataBase!!.update("Category", values, "category_id = $categoryID", null)
                Log.d("SQLITE", "category updated")
            } catch (e: Exception){
                Log.d("SQLITE", e.message)
            }
        }
    }

    /**
     * Deletes only the Category row; its questions stay.
     */
    fun deleteCategory(categoryID: Int){
        myDataBase!!.delete("Category", "category_id = $categoryID", null)
    }

    /**
     * Upserts one clue per question id. An update leaves used unchanged, so a clue already bought
     * stays bought; a new row starts unused.
     */
    fun updateClue(clue: fbClue, questionID: Int){

        val values = ContentValues()
        values.put("question_id", questionID)
        values.put("clue", clue.clue)
        values.put("cost", clue.cost)

        // update clue when already existing, insert otherwise
        val query = "SELECT question_id FROM Clue WHERE question_id = $questionID"
        val c = myDataBase!!.rawQuery(query, null)
        if(c.count > 0){
            myDataBase!!.update("Clue", values, "question_id = $questionID", null)
        } else {
            values.put("used", 0)
            myDataBase!!.insert("Clue", null, values)
        }
        c.close()
    }

    fun deleteClue(questionID: Int){
        myDataBase!!.delete("Clue", "question_id = $questionID", null)
    }

    /**
     * Returns the clue text whether it was bought or not, or "" when none exists; LIMIT 1 picks a
     * single row.
     */
    fun getClueText(questionID: Int): String{
        val query = "SELECT clue FROM Clue WHERE question_id = $questionID LIMIT 1"
        val c = myDataBase!!.rawQuery(query, null)
        var clue = ""
        if(c.count > 0){
            c.moveToFirst()
            clue = c.getString(c.getColumnIndex("clue"))
        }
        c.close()
        return clue
    }

    /**
     * Returns the same text, but only once used is 1; before the purchase it gives "".
     */
    fun getBoughtClues(questionID: Int): String{
        val query = "SELECT clue FROM Clue WHERE question_id = $questionID AND used = 1 LIMIT 1"
        val c = myDataBase!!.rawQuery(query, null)
        var clue = ""
        if(c.count > 0){
            c.moveToFirst()
            clue = c.getString(c.getColumnIndex("clue"))
        }
        c.close()
        return clue
    }

    /**
     * Returns the cost only while the clue is unused; it gives 0 once the clue is bought or when
     * the question has no clue.
     */
    fun getClueCost(questionID: Int): Int{
        val query = "SELECT cost FROM Clue WHERE question_id = $questionID AND used = 0 LIMIT 1"
        val c = myDataBase!!.rawQuery(query, null)
        var cost = 0
        if(c.count > 0){
            c.moveToFirst()
            cost = c.getInt(c.getColumnIndex("cost"))
        }
        c.close()
        return cost
    }

    /**
     * The cost must be read before used is set: in the other order getClueCost would return 0 and
     * nothing would be charged. Buying again charges 0, because the clue is already used.
     */
    fun buyClue(questionID: Int, categoryID: Int){
        val cost = getClueCost(questionID)

        //update clue
        myDataBase!!.execSQL("UPDATE Clue SET used = 1 WHERE question_id = $questionID")

        //update points
        myDataBase!!.execSQL("UPDATE Category SET points = points - $cost WHERE category_id = $categoryID")
    }

    /**
     * The word is bound as an argument and stored per question; initFirstRun and updateQuestion
     * clear it.
     */
    fun updateKeyboard(questionID: Int, word: String){
        myDataBase!!.execSQL("UPDATE Question SET keyboard = ? WHERE question_id = $questionID", arrayOf(word))
    }

    /**
     * Returns "" when the question has no row.
     */
    fun getKeyboard(questionID: Int): String{
        val query = "SELECT keyboard FROM Question WHERE question_id = $questionID"
        val c = myDataBase!!.rawQuery(query, null)
        var keyboard = ""
        if(c.count > 0){
            c.moveToFirst()
            keyboard = c.getString(c.getColumnIndex("keyboard"))
        }
        c.close()
        return keyboard
    }

    /**
     * Any nonzero sound value counts as on; with no Settings row the result is false.
     */
    fun getSoundSetting(): Boolean{
        val query = "SELECT sound FROM Settings"
        val c = myDataBase!!.rawQuery(query, null)
        var sound = 0
        if(c.count > 0){
            c.moveToFirst()
            sound = c.getInt(c.getColumnIndex("sound"))
        }
        c.close()
        return if(sound != 0) true else false
    }

    /**
     * There is no where clause, so every Settings row gets the flag.
     */
    fun updateSoundSetting(soundOn: Boolean){
        myDataBase!!.execSQL("UPDATE Settings SET sound = " + (if(soundOn) 1 else 0))
    }

    /**
     * True once the done count reaches the total: 40 of 40 gives true, and 39 of 40 gives false.
     */
    fun isMaxLevel(): Boolean{
        var query = "SELECT COUNT(question_id) AS TotalItems " +
                    "       ,SUM(isdone) AS DoneItems " +
                    "  FROM Question"
        var c = myDataBase!!.rawQuery(query, null)
        var totalItems = 0
        var doneItems = 0
        if(c.count > 0){
            c.moveToFirst()
            totalItems = c.getInt(c.getColumnIndex("TotalItems"))
            doneItems = c.getInt(c.getColumnIndex("DoneItems"))
        }
        c.close()
        return if(doneItems >= totalItems) true else false
    }

    companion object{
        /**
         * Used both as the asset's file name and as the name given to SQLiteOpenHelper.
         */
        private const val DB_NAME = "LocalDB.s3db"
    }
}
