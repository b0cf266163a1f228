/*
 * Tests the coin store, the premium purchase and the ad counting by driving Robolectric-started
 * activities, with startHost clearing the owned products before each test. Most tests launch
 * MainActivity, often go on to the puzzle screen through play(), tap views, and then read the coin
 * text on screen together with the Category rows of the app database. A purchase is simulated by
 * adding a product id to BillingProcessor.ownedProducts and calling onProductPurchased directly.
 * The tests therefore check how the activities consume the product and credit its coins, not how
 * the store flow itself runs.
 */
package com.dorverex.android.picturepuzzle

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.anjlab.android.iab.v3.BillingProcessor
import com.google.android.gms.ads.AdView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CoinsAndAdsTest {
    @Before fun setUp() = startHost()
    @After fun tearDown() = stopHost()

    /**
     * The five coin packs. buttonAmount06 is checked apart from them because it is disabled once
     * premium is owned.
     */
    private val packs = listOf(R.id.buttonAmount01, R.id.buttonAmount02, R.id.buttonAmount03, R.id.buttonAmount04, R.id.buttonAmount05)

    /**
     * The coin count as the screen shows it, as text, such as "0" or "2350".
     */
    private fun coins(activity: Activity) = activity.findViewById<TextView>(R.id.textViewRemarks).text.toString()
    /**
     * Opens its own database handle for a single read of category 1's counter, and use closes it
     * afterwards.
     */
    private fun adCounter() = appDatabase().use { it.int("SELECT ads_counter FROM Category WHERE category_id = 1") }
    /**
     * A banner that has started loading counts as a screen having asked for an ad.
     */
    private fun asked(activity: Activity) = activity.findViewById<AdView>(R.id.adView).isLoading

    /** Taps the view; the coin dialog must open with its packs, and a pack's purchase adds nothing. */
    private fun buyFrom(activity: Activity, view: View) {
        tap(view)
        val coinDialog = dialog()
        // All six buttons are enabled because premium is not owned at this point.
        assertTrue((packs + R.id.buttonAmount06).all { coinDialog.findViewById<Button>(it).isEnabled })
        assertEquals("350 coins", coinDialog.findViewById<Button>(R.id.buttonAmount01).text.toString())
        // Tapping a pack closes the dialog, but no purchase completes here, so the coins stay at
        // "0".
        tap(coinDialog.findViewById(R.id.buttonAmount02))
        assertFalse(coinDialog.isShowing)
        assertEquals("0", coins(activity))
    }

    @Test
    fun coinsCanBeBoughtFromEachCoinViewAndTheOffer() {
        val main = launch<MainActivity>().get()
        buyFrom(main, main.findViewById(R.id.textViewRemarks))
        buyFrom(main, main.findViewById(R.id.imageViewPoints))
        val puzzle = main.play()
        buyFrom(puzzle, puzzle.findViewById(R.id.textViewRemarks))
        buyFrom(puzzle, puzzle.findViewById(R.id.imageViewPoints))
        // With 0 coins, confirming a reveal must end in the not-enough-coins message rather than a
        // revealed letter.
        tap(puzzle.findViewById(R.id.imageButtonReveal))
        yes()
        assertEquals("Sorry, you don't have enough coins!", dialog().text(R.id.textViewMessage))
        ok()
        // Accepting the offer that follows the message leads back into the coin dialog.
        yes()
        buyFrom(puzzle, puzzle.findViewById(R.id.imageViewPoints))
        ok()
        // After the final ok, no dialog may be left open.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun aCompletedPurchaseIsConsumedAndAddsItsCoins() {
        val main = launch<MainActivity>().get()
        BillingProcessor.ownedProducts.add("coin2000")
        main.onProductPurchased("coin2000", null)
        // Lets the work the activity posted to the main looper run, such as the coin update and
        // the dialog.
        idle()
        assertFalse("coin2000" in BillingProcessor.ownedProducts)
        assertEquals("2000", coins(main))
        assertEquals("2000 game coins were successfully added!", dialog().text(R.id.textViewMessage))
        val puzzle = main.play()
        BillingProcessor.ownedProducts.add("coin350")
        puzzle.onProductPurchased("coin350", null)
        idle()
        // The coins add up: 2000 + 350 = 2350. The database check on the next line shows they are
        // kept as the points of category 1.
        assertEquals("2350", coins(puzzle))
        assertEquals(2350, points(1))
        assertEquals("350 game coins were successfully added!", dialog().text(R.id.textViewMessage))
    }

    @Test
    fun premiumIsNeverConsumedAndDisablesItsButton() {
        val main = launch<MainActivity>().get()
        BillingProcessor.ownedProducts.add("premium")
        main.onProductPurchased("premium", null)
        // Premium is reported to both screens, yet it stays owned and adds no coins.
        main.play().onProductPurchased("premium", null)
        idle()
        assertTrue("premium" in BillingProcessor.ownedProducts)
        assertEquals(0, points(1))
        tap(main.findViewById(R.id.imageViewPoints))
        // Once premium is owned, its pack button in the coin dialog is disabled.
        assertFalse(dialog().findViewById<Button>(R.id.buttonAmount06).isEnabled)
    }

    @Test
    fun withoutPremiumEveryScreenAsksForABanner() {
        val main = launch<MainActivity>().get()
        // Each screen gets the extra it reads: the list gets source, and the picture screen gets
        // questionID.
        val list = launch<CategoryActivity>(Intent(main, CategoryActivity::class.java).putExtra("source", "CategoryButton")).get()
        val picture = launch<PictureActivity>(Intent(main, PictureActivity::class.java).putExtra("questionID", 1)).get()
        assertTrue(listOf(main, list, picture, main.play()).all { asked(it) })
    }

    @Test
    fun withPremiumNoAdIsAskedAndTheCounterStays() {
        // Premium is owned before launch, so each activity sees it while it starts.
        BillingProcessor.ownedProducts.add("premium")
        val main = launch<MainActivity>().get()
        val puzzle = main.play()
        assertFalse(asked(main) || asked(puzzle))
        // With premium, showing a question does not advance the ad counter either.
        assertEquals(0, adCounter())
    }

    @Test
    fun theInterstitialIsDueAtTheIntervalThenCountingStartsAgain() {
        val main = launch<MainActivity>().get()
        // ANIMALS shows its interstitial every 3 questions
        main.play()
        // Showing the first question raises the counter from 0 to 1.
        assertEquals(1, adCounter())
        appDatabase().use { it.execSQL("UPDATE Category SET ads_counter = 3 WHERE category_id = 1") }
        val puzzle = main.play()
        // With the counter set to the interval of 3, the next question is due the interstitial and
        // counting starts again. The counter reads 1, not 4.
        assertEquals(1, adCounter())
        puzzle.type("LION")
        ok()
        // Answering and pressing OK shows the next question, which counts once more: 1 becomes 2.
        assertEquals(2, adCounter())
    }
}
