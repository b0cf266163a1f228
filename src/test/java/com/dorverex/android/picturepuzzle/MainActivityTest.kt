/*
 * Checks the state a fresh install starts in: MainActivity shows 0 coins and Level 1, and the
 * database DatabaseHelper copied has sound on and category 1 current.
 */
package com.dorverex.android.picturepuzzle

import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before fun setUp() = startHost()
    @After fun tearDown() = stopHost()

    @Test
    fun startsOnAFreshInstallWithNoCoinsAtLevelOne() {
        val main = launch<MainActivity>().get()
        assertEquals("0", main.findViewById<TextView>(R.id.textViewRemarks).text.toString())
        assertEquals("Level 1", main.findViewById<TextView>(R.id.textViewLevel).text.toString())
        // The file read here is the one the activity has just used at its first start.
        val db = appDatabase()
        assertEquals(1, db.int("SELECT sound FROM Settings"))
        assertEquals(1, db.int("SELECT category_id FROM Current"))
    }
}
