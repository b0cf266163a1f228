/*
 * Robolectric tests of the puzzle screen's share flow: the storage-permission popup, the share
 * dialog and the intent sent for each social app. Before each test, two media URIs are tied to
 * in-memory streams, so an image the app stores there can be decoded again. sent() reads the
 * screenshot behind an intent's stream extra and checks it has the main layout's size.
 * askAndAnswer() drives the no-permission path and delivers the system's answer to the activity by
 * hand.
 */
package com.dorverex.android.picturepuzzle

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class ShareTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Maps each registered media URI to the stream the content resolver writes into; sent() looks
     * the stream extra up here.
     */
    private val stored = mutableMapOf<Uri, ByteArrayOutputStream>()

    @Before fun setUp() {
        startHost()
        // The images the app stores go to memory, where the test reads them back.
        for (id in 1..2) {
            // Only two URIs are registered, which covers the two shares made on one puzzle in the
            // Messenger and WhatsApp test.
            val uri = Uri.parse("content://media/external/images/media/$id")
            stored[uri] = ByteArrayOutputStream().also { shadowOf(app.contentResolver).registerOutputStream(uri, it) }
        }
    }

    @After fun tearDown() = stopHost()

    private fun puzzle() = launch<PuzzleActivity>().get()

    private fun share(puzzle: PuzzleActivity): Dialog {
        tap(puzzle.findViewById(R.id.imageViewShare))
        return dialog()
    }

    private fun Dialog.isShareDialog() = isShowing && findViewById<View>(R.id.imageViewFB) != null

    /** Taps share without the permission, takes the popup's OK and answers the request; gives the popup. */
    private fun askAndAnswer(result: Int): Dialog {
        val puzzle = puzzle()
        val popup = share(puzzle)
        assertEquals("To use this feature, the app needs access to external storage.", popup.text(R.id.textViewMessage))
        tap(popup.findViewById(R.id.btnOk))
        // Robolectric records the request but never answers it, so the test calls
        // onRequestPermissionsResult itself with the recorded request code.
        val request = shadowOf(puzzle).lastRequestedPermission
        assertEquals(listOf(WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        // The grant is set before the callback so that a permission check made inside it sees the
        // granted state; a denial leaves the permission ungranted.
        if (result == PERMISSION_GRANTED) shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        puzzle.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        idle()
        return popup
    }

    /** The intent the app started, after checking it carries the stored screenshot of the screen. */
    private fun sent(puzzle: PuzzleActivity): Intent {
        val intent = shadowOf(puzzle).nextStartedActivity
        // getValue throws if the URI in EXTRA_STREAM isn't one of the two registered ones, and !!
        // fails if the intent has no stream extra.
        val image = stored.getValue(intent.getParcelableExtra(Intent.EXTRA_STREAM)!!).toByteArray()
        val bitmap = BitmapFactory.decodeByteArray(image, 0, image.size)
        val screen = puzzle.findViewById<View>(R.id.constraintLayoutMain)
        // Comparing the pairs checks width and height together, so a screenshot of 1080 by 1700
        // fails against a layout of 1080 by 1920.
        assertEquals(screen.width to screen.height, bitmap.width to bitmap.height)
        return intent
    }

    @Test
    fun askingForTheStoragePermissionThenGrantedOpensTheShareDialog() {
        askAndAnswer(PERMISSION_GRANTED)
        assertTrue(dialog().isShareDialog())
    }

    @Test
    fun withThePermissionTheShareDialogOpensAtOnce() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        assertTrue(share(puzzle()).isShareDialog())
    }

    @Test
    fun okClosesTheShareDialog() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        val social = share(puzzle())
        tap(social.findViewById(R.id.btnOk))
        assertFalse(social.isShowing)
    }

    @Test
    fun facebookIsShownTheScreenshot() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        // Installing this package lets a package-manager lookup of com.facebook.katana find it.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.facebook.katana" })
        val puzzle = puzzle()
        val social = share(puzzle)
        tap(social.findViewById(R.id.imageViewFB))
        assertEquals("com.facebook.katana", sent(puzzle).`package`)
        assertFalse(social.isShowing)
    }

    @Test
    fun messengerAndWhatsAppAreSentTheScreenshotWithTheQuestion() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        val puzzle = puzzle()
        // Both rounds reuse one puzzle screen, opening a new share dialog each time.
        for ((icon, target) in listOf(R.id.imageViewMSG to "com.facebook.orca", R.id.imageViewWA to "com.whatsapp")) {
            val social = share(puzzle)
            tap(social.findViewById(icon))
            val intent = sent(puzzle)
            assertEquals(target, intent.`package`)
            assertEquals("Can you help me guess the word?", intent.getStringExtra(Intent.EXTRA_TEXT))
            assertFalse(social.isShowing)
        }
    }

    @Test
    fun refusingThePermissionOpensNothingMore() {
        val popup = askAndAnswer(PERMISSION_DENIED)
        // Denial must not open another dialog: the latest dialog is still the popup, and it has
        // closed.
        assertSame(popup, dialog())
        assertFalse(popup.isShowing)
    }

    @Test
    fun eachMissingAppShowsItsFailedToast() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        // With activity checking on, starting an intent that no installed activity handles throws.
        // No target app is installed here, so each share fails and shows its toast.
        shadowOf(app).checkActivities(true)
        val puzzle = puzzle()
        for ((icon, toast) in listOf(R.id.imageViewFB to "Failed to launch Facebook app!",
                R.id.imageViewMSG to "Failed to launch Messenger!", R.id.imageViewWA to "Failed to launch WhatsApp!")) {
            tap(share(puzzle).findViewById(icon))
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
    }
}
