/*
 * Covers MainActivity's menu, the sound setting, the privacy link, and the category and done-items
 * lists. Each screen is driven through Robolectric, and what a screen starts is read from
 * shadowOf(...).nextStartedActivity. Progress is set up by writing isdone and points straight into
 * the app database before a list is launched, so the lists read the rows the test has just
 * changed. CategoryActivity takes its mode from the source extra: CategoryButton lists all
 * categories and CompletedButton lists those with progress. The tests check the rows, titles,
 * dialogs and next screens that each mode yields.
 */
package com.dorverex.android.picturepuzzle

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MenuAndListsTest {
    @Before fun setUp() = startHost()
    @After fun tearDown() = stopHost()

    private fun MainActivity.button(id: Int) = findViewById<Button>(id)

    /** Opens the menu and taps one of its buttons; returns the screen that it started, if any. */
    private fun fromMenu(main: MainActivity, id: Int): Intent? {
        // Opens the menu first, because its buttons stay invisible until then.
        tap(main.findViewById(R.id.imageViewOthers))
        tap(main.button(id))
        // Null when the tap started no screen, as happens with Completed while there are no coins.
        return shadowOf(main).nextStartedActivity
    }

    /**
     * Builds the list from an explicit intent with a source extra, rather than from an intent some
     * screen started.
     */
    private fun list(source: String): ActivityController<CategoryActivity> =
        launch(Intent(Intent.ACTION_MAIN).putExtra("source", source).setClassName("com.dorverex.android.picturepuzzle", CategoryActivity::class.java.name))

    /**
     * Returns only the row views the RecyclerView currently has attached.
     */
    private fun rows(activity: android.app.Activity, id: Int): List<View> {
        val recycler = activity.findViewById<RecyclerView>(id)
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * For example, "Animals 67% done".
     */
    private fun View.row() = text(R.id.textViewCategory) + " " + text(R.id.textViewAchievements)

    @Test
    fun theMenuImageShowsAndHidesItsButtons() {
        val main = launch<MainActivity>().get()
        val buttons = listOf(R.id.buttonCategories, R.id.buttonCompleted, R.id.buttonSound).map { main.button(it) }
        assertTrue(buttons.all { it.visibility == View.INVISIBLE })
        main.findViewById<View>(R.id.imageViewOthers).performClick()
        assertTrue(buttons.all { it.visibility == View.VISIBLE && it.animation != null })
        buttons.forEach { it.clearAnimation() }
        main.findViewById<View>(R.id.imageViewOthers).performClick()
        assertTrue(buttons.all { it.visibility == View.INVISIBLE && it.animation != null })
    }

    @Test
    fun soundTogglesItsSettingAndTextAndSilencesTaps() {
        val main = launch<MainActivity>().get()
        // Reflection reaches the private tap player to see whether it is playing.
        val tapSound = MainActivity::class.java.getDeclaredField("mpTap").apply { isAccessible = true }
        tap(main.findViewById(R.id.imageViewLogo))
        assertTrue((tapSound.get(main) as android.media.MediaPlayer).isPlaying)
        // The label names the action, so it reads "Sound Off" while sound is on.
        assertEquals("Sound Off", main.button(R.id.buttonSound).text.toString())
        fromMenu(main, R.id.buttonSound)
        assertEquals("Sound On", main.button(R.id.buttonSound).text.toString())
        // Turning sound off stores 0 in Settings.
        assertEquals(0, appDatabase().use { it.int("SELECT sound FROM Settings") })
        // A new MainActivity reads the stored setting, so both its label and its silent tap follow
        // it.
        val again = launch<MainActivity>().get()
        assertEquals("Sound On", again.button(R.id.buttonSound).text.toString())
        tap(again.findViewById(R.id.imageViewLogo))
        assertFalse((tapSound.get(again) as android.media.MediaPlayer).isPlaying)
    }

    @Test
    fun completedWithoutCoinsSaysSoAndWithCoinsListsProgress() {
        val main = launch<MainActivity>().get()
        // Without coins, Completed starts nothing and shows a dialog instead.
        assertNull(fromMenu(main, R.id.buttonCompleted))
        assertEquals("You don't have completed items yet. Start Playing!", dialog().text(R.id.textViewMessage))
        // 10 points in category 1 are enough for Completed to open the progress list.
        appDatabase().use { it.execSQL("UPDATE Category SET points = 10 WHERE category_id = 1") }
        val progress = launch<CategoryActivity>(fromMenu(main, R.id.buttonCompleted)).get()
        assertEquals("Categories with Progress", progress.supportActionBar!!.title)
        val all = launch<CategoryActivity>(fromMenu(main, R.id.buttonCategories)).get()
        assertEquals("Available Categories", all.supportActionBar!!.title)
    }

    @Test
    fun privacyPolicyOpensItsAddress() {
        val main = launch<MainActivity>().get()
        tap(main.findViewById(R.id.textViewPrivacyPolicy))
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://policy.example/picturepuzzle", intent.dataString)
    }

    @Test
    fun listsShowPictureNameAndProgressAndFollowChanges() {
        launch<MainActivity>()
        appDatabase().use { it.execSQL("UPDATE Question SET isdone = 1 WHERE question_id IN (1, 2, 4)") }
        val controller = list("CategoryButton")
        val all = rows(controller.get(), R.id.RecyclerViewCategory)
        // Questions 1 to 3 belong to Animals and 4 to 6 to Food. Two of three done gives 67%, and
        // one of three gives 33%.
        assertEquals(listOf("Animals 67% done", "Food 33% done", "Places 0% done"), all.map { it.row() })
        assertNotNull(all[0].findViewById<ImageView>(R.id.imageViewCategoryLogo).drawable)
        // The progress list leaves out Places, which has no done question.
        assertEquals(listOf("Animals 67% done", "Food 33% done"), rows(list("CompletedButton").get(), R.id.RecyclerViewCategory).map { it.row() })
        // back from the puzzle, the list is read again
        appDatabase().use { it.execSQL("UPDATE Question SET isdone = 1 WHERE question_id = 7") }
        // Pausing and resuming makes the list read the database again. Question 7 belongs to
        // Places, so Places now shows 1 of 3 = 33%.
        controller.pause().resume(); idle()
        assertEquals("Places 33% done", rows(controller.get(), R.id.RecyclerViewCategory)[2].row())
    }

    @Test
    fun availableCategoriesOpenThePuzzleOnTheChosenOne() {
        launch<MainActivity>()
        appDatabase().use { it.execSQL("UPDATE Question SET isdone = 1 WHERE category_id = 1") }
        val all = list("CategoryButton").get()
        tap(rows(all, R.id.RecyclerViewCategory)[0])
        // A category with every question done shows this dialog, and the next screen starts only
        // after OK.
        assertEquals("Category Completed", dialog().text(R.id.textViewHeader))
        assertNull(shadowOf(all).nextStartedActivity)
        ok()
        assertNotNull(shadowOf(all).nextStartedActivity)
        tap(rows(all, R.id.RecyclerViewCategory)[2])
        val puzzle = launch<PuzzleActivity>(shadowOf(all).nextStartedActivity).get()
        assertEquals("PLACES", puzzle.findViewById<TextView>(R.id.textViewCategory).text.toString())
        // Choosing Places makes category 3 the current one.
        assertEquals(3, appDatabase().use { it.int("SELECT category_id FROM Current") })
    }

    @Test
    fun progressListOffersUnplayedCategoriesAndListsDoneItemsOfPlayedOnes() {
        launch<MainActivity>()
        appDatabase().use { it.execSQL("UPDATE Question SET isdone = 1 WHERE question_id IN (1, 3, 4)") }
        val progress = list("CompletedButton").get()
        val played = rows(progress, R.id.RecyclerViewCategory)
        tap(played[0])
        // A played category opens its done items, passing the category id.
        val itemsIntent = shadowOf(progress).nextStartedActivity
        assertEquals(1, itemsIntent.getIntExtra("categoryID", 0))
        // FOOD was played when the list was read, and is not any more
        appDatabase().use { it.execSQL("UPDATE Question SET isdone = 0 WHERE question_id = 4") }
        tap(played[1])
        // The tap reads the database again, so FOOD now counts as unplayed although its row was
        // built while it was played.
        assertEquals("You haven't played this category yet. Play this instead?", dialog().text(R.id.textViewMessage))
        tap(dialog().findViewById<ImageButton>(R.id.btnNo))
        // No starts nothing; Yes starts the puzzle screen instead.
        assertNull(shadowOf(progress).nextStartedActivity)
        tap(played[1])
        yes()
        assertEquals(PuzzleActivity::class.java.name, shadowOf(progress).nextStartedActivity.component!!.className)

        val items = launch<ItemsDoneActivity>(itemsIntent).get()
        assertEquals("List of Items Done", items.supportActionBar!!.title)
        val done = rows(items, R.id.RecyclerViewItemsDone)
        // Only Animals questions 1 and 3 were done, so LION and ZEBRA are listed with their
        // remarks.
        assertEquals(listOf("LION Animals The biggest cat of the savanna, living in prides.", "ZEBRA Animals A wild horse with black and white stripes."),
            done.map { it.text(R.id.textViewAnswer) + " " + it.text(R.id.textViewCategory) + " " + it.text(R.id.textViewRemarks) })
        tap(done[1])
        val picture = launch<PictureActivity>(shadowOf(items).nextStartedActivity).get()
        assertEquals(listOf("ANIMALS", "ZEBRA", "A wild horse with black and white stripes."),
            listOf(R.id.textViewCategory, R.id.textViewAnswer, R.id.textViewRemarks).map { picture.findViewById<TextView>(it).text.toString() })
        // Waits for Glide to set the picture, up to 5 s.
        assertTrue(picture.findViewById<ImageView>(R.id.imageViewAnswer).showsPicture())
    }
}
