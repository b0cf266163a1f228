/*
 * Exercises PuzzleActivity: the answer board, the letter keyboard, rewards, bought letters and
 * clues, sounds, and moving between questions and categories. Each test goes through play(), which
 * starts MainActivity, lets the test change the database, and taps Play, so the puzzle reads the
 * prepared rows when it is created. The board is the visible cells of the two answer rows, where
 * an empty cell shows ?. The keys are the visible buttons of the two keyboard rows. Tapping a key
 * moves its letter into an empty cell, and tapping a cell sends the letter back. Coins are checked
 * both on screen and as category 1's points.
 */
package com.dorverex.android.picturepuzzle

import android.database.sqlite.SQLiteDatabase
import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class PuzzleTest {
    @Before fun setUp() = startHost()
    @After fun tearDown() = stopHost()

    /** Starts the app as a player does, lets [prepare] change the database, then taps Play. */
    private fun play(prepare: SQLiteDatabase.() -> Unit = {}): PuzzleActivity {
        val main = launch<MainActivity>().get()
        // Closes its own handle before Play, so the puzzle reads the changes with no second
        // connection left open.
        appDatabase().apply(prepare).close()
        return main.play()
    }

    private fun PuzzleActivity.cells() = row(R.id.TableRowAnswer01) + row(R.id.TableRowAnswer02)
    /**
     * Sorted letters of the visible keys, so the keyboard can be compared without regard to order.
     */
    private fun PuzzleActivity.shownKeys() = keys().filter { it.visibility == View.VISIBLE }.joinToString("") { it.text }.toList().sorted()
    /**
     * Hidden cells are skipped and a space cell keeps its space, as in "??? ?????".
     */
    private fun PuzzleActivity.board() = cells().filter { it.visibility == View.VISIBLE }.joinToString("") { it.text }
    private fun PuzzleActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * With every cell filled, a key tap must not use up a key.
     */
    private fun PuzzleActivity.assertAFullBoardTakesNoKey() {
        val left = shownKeys().size
        tap(keys().first { it.visibility == View.VISIBLE })
        assertEquals(left, shownKeys().size)
    }

    @Test
    fun playShowsTheFirstOpenQuestionWithItsKeyboard() {
        val puzzle = play()
        assertEquals("ANIMALS", puzzle.text(R.id.textViewCategory))
        assertEquals("Level 1", puzzle.text(R.id.textViewLevel))
        assertEquals("0", puzzle.text(R.id.textViewRemarks))
        assertEquals("????", puzzle.board())
        // LION fits in the first row, so the second row is GONE.
        assertEquals(View.GONE, puzzle.findViewById<View>(R.id.TableRowAnswer02).visibility)
        assertTrue(puzzle.findViewById<android.widget.ImageView>(R.id.imageViewQuestion).showsPicture())
        // The keyboard is stored with the question, and the shown keys must be exactly those
        // letters.
        val stored = appDatabase().use { db -> db.rawQuery("SELECT keyboard FROM Question WHERE question_id = 1", null).use { it.moveToFirst(); it.getString(0) } }
        assertEquals(stored.toList().sorted(), puzzle.shownKeys())
        assertTrue(puzzle.shownKeys().containsAll("LION".toList()))
        // the next visit shows the same keys
        assertEquals(stored.toList().sorted(), play().shownKeys())
    }

    @Test
    fun aStoredKeyboardWithoutAnAnswerLetterIsRebuilt() {
        // The stored keyboard lacks N, so the puzzle builds a new one that can spell LION.
        val puzzle = play { execSQL("UPDATE Question SET keyboard = 'LIOXXXXXXXXX' WHERE question_id = 1") }
        assertTrue(puzzle.shownKeys().containsAll("LION".toList()))
    }

    @Test
    fun aKeyFillsTheNextCellAndACellSendsItsLetterBack() {
        val puzzle = play()
        puzzle.type("LI")
        assertEquals("LI??", puzzle.board())
        // Two typed letters leave 10 of the 12 keys. Sending one back makes 11, and N then fills
        // the emptied first cell.
        assertEquals(10, puzzle.shownKeys().size)
        tap(puzzle.cells()[0])
        assertEquals("?I??", puzzle.board())
        assertEquals(11, puzzle.shownKeys().size)
        puzzle.type("N")
        assertEquals("NI??", puzzle.board())
    }

    @Test
    fun theRightAnswerPaysTheRewardAndOkShowsTheNextQuestion() {
        val puzzle = play()
        puzzle.type("LION")
        assertEquals("LION", dialog().text(R.id.textViewRemarks))
        assertEquals("+10 coins", dialog().text(R.id.textViewRewards))
        // The reward of 10 goes to category 1's points.
        assertEquals(10, points(1))
        ok()
        assertEquals("Level 2", puzzle.text(R.id.textViewLevel))
        assertEquals("10", puzzle.text(R.id.textViewRemarks))
        // ELEPHANT runs past the seven cells of the first row into the second
        assertEquals("????????", puzzle.board())
        // Eight letters need the second row, so it becomes visible.
        assertEquals(View.VISIBLE, puzzle.findViewById<View>(R.id.TableRowAnswer02).visibility)
        assertTrue(puzzle.shownKeys().containsAll("ELEPHANT".toList()))
    }

    @Test
    fun answersPlayTheirSoundsOnlyWhileSoundIsOn() {
        // Reads a private MediaPlayer field of the activity by name and reports whether it is
        // playing.
        val sound = { puzzle: PuzzleActivity, name: String -> (PuzzleActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(puzzle) as android.media.MediaPlayer).isPlaying }
        val loud = play()
        loud.type("NOIL")
        assertTrue(sound(loud, "mpWrong"))
        // With sound set to 0, neither the correct sound nor the tap sound plays.
        val quiet = play { execSQL("UPDATE Settings SET sound = 0") }
        quiet.type("LION")
        assertTrue(!sound(quiet, "mpCorrect") && !sound(quiet, "mpTap"))
    }

    @Test
    fun theSoundsAreReleasedWhenReplacedAndAtTheEnd() {
        val main = launch<MainActivity>().get()
        tap(main.findViewById(R.id.buttonPlay))
        val controller = launch<PuzzleActivity>(shadowOf(main).nextStartedActivity)
        // Reads the fields again on each call, so it returns whichever players the activity holds
        // at that moment.
        val sounds = { listOf("mpTap", "mpCorrect", "mpWrong").map { PuzzleActivity::class.java.getDeclaredField(it).apply { isAccessible = true }.get(controller.get()) as android.media.MediaPlayer } }
        val first = sounds()
        // Pause and resume replace the players. After destroy, both the first and the second set
        // must have reached END.
        controller.pause().resume()
        val second = sounds()
        controller.pause().stop().destroy()
        assertTrue((first + second).all { shadowOf(it).state == ShadowMediaPlayer.State.END })
    }

    @Test
    fun aWrongAnswerNagsAndPaysNothing() {
        val puzzle = play()
        puzzle.type("NOIL")
        assertTrue(dialog().text(R.id.textViewMessage) in listOf("Ooppsss! Please try again!", "Oh ow! That is not correct!",
            "Hhmmm! Almost, but not quite! Please try again!", "Seriously!? You got it wrong!"))
        assertEquals(0, points(1))
        // After a wrong answer the board stays full, so a key tap takes nothing.
        puzzle.assertAFullBoardTakesNoKey()
    }

    @Test
    fun aSpaceIsMarkedSkippedAndAFullBoardTakesNoMoreKeys() {
        // With every Animals question done and category 2 current, the first open question is
        // Food's ICE CREAM.
        val puzzle = play { execSQL("UPDATE Question SET isdone = 1 WHERE category_id = 1"); execSQL("UPDATE Current SET category_id = 2") }
        assertEquals("??? ?????", puzzle.board())
        puzzle.type("ICECREMA")
        // Typing skips the space cell, so eight keys fill the nine cells.
        assertEquals("ICE CREMA", puzzle.board())
        puzzle.assertAFullBoardTakesNoKey()
    }

    @Test
    fun revealingALetterLocksItInItsCellAndComesBack() {
        val puzzle = play { execSQL("UPDATE Category SET points = 50 WHERE category_id = 1") }
        tap(puzzle.findViewById(R.id.imageButtonReveal))
        assertEquals("Reveal a correct letter for 20 coins?", dialog().text(R.id.textViewMessage))
        yes()
        // The revealed letter is drawn at random, so the test finds its position in LION.
        val letter = Regex("One of the correct letters is '(.)'").find(dialog().text(R.id.textViewMessage))!!.groupValues[1]
        val position = "LION".indexOf(letter)
        assertEquals(letter, puzzle.cells()[position].text.toString())
        assertEquals(30, points(1))
        // The revealed letter's key is removed, so 12 keys become 11.
        assertEquals(11, puzzle.shownKeys().size)
        // A bought cell ignores taps and keeps its letter.
        tap(puzzle.cells()[position])
        assertEquals(letter, puzzle.cells()[position].text.toString())
        // The reveal was saved as a Hint row, so a new visit shows the letter in the same cell
        // with the same 11 keys.
        val again = play()
        assertEquals(letter, again.cells()[position].text.toString())
        assertEquals(11, again.shownKeys().size)
    }

    @Test
    fun aBoughtLetterPastTheFirstRowComesBackInTheSecond() {
        val puzzle = play {
            execSQL("UPDATE Question SET isdone = 1 WHERE question_id = 1")
            // Position 7 is the eighth cell, the first cell of the second row, because the first
            // row holds seven cells.
            execSQL("INSERT INTO Hint (question_id, letter, position) VALUES (2, 'T', 7)")
        }
        assertEquals("???????T", puzzle.board())
        assertEquals("T", puzzle.row(R.id.TableRowAnswer02)[0].text.toString())
        puzzle.type("ELEPHAN")
        assertEquals("ELEPHANT", dialog().text(R.id.textViewRemarks))
    }

    @Test
    fun buyingTheLastLetterChecksTheAnswer() {
        val puzzle = play {
            // 20 coins buy the one missing letter. The completed answer then pays 10: 20 − 20 + 10
            // = 10.
            execSQL("UPDATE Category SET points = 20 WHERE category_id = 1")
            execSQL("INSERT INTO Hint (question_id, letter, position) VALUES (1, 'L', 0), (1, 'I', 1), (1, 'O', 2)")
        }
        assertEquals("LIO?", puzzle.board())
        tap(puzzle.findViewById(R.id.imageButtonReveal))
        yes()
        assertEquals("LION", dialog().text(R.id.textViewRemarks))
        assertEquals(10, points(1))
    }

    @Test
    fun buyingTheLetterOfTheLastEmptyCellChecksTheAnswer() {
        // the letter is drawn from the typed O and the empty cell's N, so draw until it is N
        val puzzle = generateSequence {
            play {
                execSQL("DELETE FROM Hint")
                execSQL("INSERT INTO Hint (question_id, letter, position) VALUES (1, 'L', 0), (1, 'I', 1)")
                execSQL("UPDATE Category SET points = 20 WHERE category_id = 1")
            }.apply { type("O"); tap(findViewById(R.id.imageButtonReveal)); yes() }
        }.take(30).first { it.board() == "LION" }
        assertEquals("LION", dialog().text(R.id.textViewRemarks))
        // The reveal cost 20 and the right answer paid 10: 20 − 20 + 10 = 10.
        assertEquals(10, points(1))
    }

    @Test
    fun revealingALetterOverATypedOneGivesThatKeyBack() {
        val puzzle = play { execSQL("UPDATE Category SET points = 20 WHERE category_id = 1") }
        puzzle.type("NOIL")
        // The wrong answer leaves the board full, and OK closes its dialog before the reveal.
        ok()
        tap(puzzle.findViewById(R.id.imageButtonReveal))
        yes()
        // The revealed cell is tagged "bought".
        val position = puzzle.cells().indexOfFirst { it.tag == "bought" }
        // Sends back every typed letter of the four cells, then types the rest of LION around the
        // bought letter.
        puzzle.cells().take(4).filter { it.tag != "bought" }.forEach { tap(it) }
        puzzle.type("LION".removeRange(position, position + 1))
        assertEquals("LION", dialog().text(R.id.textViewRemarks))
    }

    @Test
    fun withoutEnoughCoinsNothingIsTakenAndCoinsAreOffered() {
        // 19 coins are one short of the 20 a letter costs.
        val puzzle = play { execSQL("UPDATE Category SET points = 19 WHERE category_id = 1") }
        tap(puzzle.findViewById(R.id.imageButtonReveal))
        yes()
        assertEquals("Sorry, you don't have enough coins!", dialog().text(R.id.textViewMessage))
        ok()
        // Dismissing the message is followed by an offer to buy coins.
        assertEquals("Do you want to buy coins?", dialog().text(R.id.textViewMessage))
        tap(puzzle.findViewById(R.id.imageButtonClue))
        yes()
        assertEquals("Sorry, you don't have enough coins!", dialog().text(R.id.textViewMessage))
        // Both failed buys took no coins and changed no cell.
        assertEquals(19, points(1))
        assertEquals("????", puzzle.board())
    }

    @Test
    fun aClueIsBoughtOnceAndShownAgain() {
        val puzzle = play { execSQL("UPDATE Category SET points = 50 WHERE category_id = 1") }
        val remarks = puzzle.text(R.id.textViewClue01)
        assertEquals("The biggest cat of the savanna, living in prides.", remarks)
        tap(puzzle.findViewById(R.id.imageButtonClue))
        assertEquals("Reveal a clue for 30 coins?", dialog().text(R.id.textViewMessage))
        yes()
        // A clue costs 30: 50 − 30 = 20.
        assertEquals("It has a mane and a loud roar.", dialog().text(R.id.textViewMessage))
        assertEquals(20, points(1))
        // Asking again shows the clue already bought and charges nothing.
        tap(puzzle.findViewById(R.id.imageButtonClue))
        assertEquals("It has a mane and a loud roar.", dialog().text(R.id.textViewMessage))
        assertEquals(20, points(1))
        puzzle.findViewById<TextView>(R.id.textViewClue01).text = ""
        // Tapping the clue view fills it with the question's remarks again.
        tap(puzzle.findViewById(R.id.textViewClue01))
        assertEquals(remarks, puzzle.text(R.id.textViewClue01))
    }

    @Test
    fun aQuestionWithoutAClueSaysSo() {
        // Question 1 is done, so the current question is 2, and the test expects no further clue
        // for it.
        val puzzle = play { execSQL("UPDATE Question SET isdone = 1 WHERE question_id = 1") }
        tap(puzzle.findViewById(R.id.imageButtonClue))
        assertEquals("Sorry, no other clues available for this question", dialog().text(R.id.textViewMessage))
    }

    @Test
    fun thePictureOpensThePictureScreenWithTheKeys() {
        val puzzle = play()
        tap(puzzle.findViewById(R.id.imageViewQuestion))
        val intent = shadowOf(puzzle).nextStartedActivity
        assertEquals(PictureActivity::class.java.name, intent.component!!.className)
        // The answer extra gives the length and the 12 keyboard letters, such as "4 letters from
        // (…)".
        assertTrue(Regex("4 letters from \\([A-Z]{12}\\)").matches(intent.getStringExtra("answer")!!))
        assertEquals("The biggest cat of the savanna, living in prides.", intent.getStringExtra("remarks"))
        val picture = launch<PictureActivity>(intent).get()
        assertEquals("ANIMALS", picture.findViewById<TextView>(R.id.textViewCategory).text.toString())
    }

    @Test
    fun whenACategoryRunsOutTheNextOpenOneFollows() {
        // With 1, 2, 5 and 6 done, Animals has only ZEBRA left and Food only ICE CREAM, so
        // answering each one moves on to the next category.
        val puzzle = play { execSQL("UPDATE Question SET isdone = 1 WHERE question_id IN (1, 2, 5, 6)") }
        puzzle.type("ZEBRA")
        ok()
        assertEquals("FOOD", puzzle.text(R.id.textViewCategory))
        puzzle.type("ICECREAM")
        ok()
        assertEquals("PLACES", puzzle.text(R.id.textViewCategory))
        // Places' first open question, BEACH, shows five cells.
        assertEquals("?????", puzzle.board())
    }

    @Test
    fun afterTheLastQuestionRandomQuestionsPayNothing() {
        // Only question 9, CASTLE, is left open.
        val puzzle = play { execSQL("UPDATE Question SET isdone = 1 WHERE question_id <> 9") }
        puzzle.type("CASTLE")
        // Read after CASTLE was answered, so the random question must not change it.
        val before = points(3)
        ok()
        assertEquals("Congratulations!!!", dialog().text(R.id.textViewHeader))
        assertEquals("You have reached the maximum level. Random questions will be asked from now on!", dialog().text(R.id.textViewMessage))
        ok()
        // the picture screen is handed the random question's id
        tap(puzzle.findViewById(R.id.imageViewQuestion))
        val random = shadowOf(puzzle).nextStartedActivity.getIntExtra("questionID", 0)
        // Question ids 1 to 9 follow this list in order, so id − 1 indexes it.
        val answer = listOf("LION", "ELEPHANT", "ZEBRA", "ICE CREAM", "BREAD", "PIZZA", "BEACH", "MOUNTAIN", "CASTLE")[random - 1]
        // Spaces are left out because typing skips the space cell.
        puzzle.type(answer.replace(" ", ""))
        assertEquals(answer, dialog().text(R.id.textViewRemarks))
        assertEquals(before, points(3))
    }

    @Test
    fun thePictureClosesTheScreenWhileNoQuestionIsLoaded() {
        val puzzle = play { execSQL("UPDATE Question SET isdone = 1") }
        tap(puzzle.findViewById(R.id.imageViewQuestion))
        // With every question done, no question is loaded, and tapping the picture finishes the
        // screen.
        assertTrue(puzzle.isFinishing)
    }

    @Test
    fun backClosesTheScreen() {
        val puzzle = play()
        tap(puzzle.findViewById(R.id.imageButtonBack))
        assertTrue(puzzle.isFinishing)
    }
}
