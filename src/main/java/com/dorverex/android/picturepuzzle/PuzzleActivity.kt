/*
 * Runs a picture word-guess puzzle: it shows a picture, an answer board of up to two rows of
 * letter cells, and a twelve-key keyboard made from the answer's letters plus random filler
 * letters. A key tap moves its letter into the next free cell, and a tap on a filled cell sends
 * the letter back to a hidden key. After each change, answerSoFar is rebuilt from the visible
 * cells and compared with secretWord without spaces. Questions, categories, coins, level, ad
 * counters, clues and bought letters are read and written through myDbHelper, so openDB must run
 * before setupEverything. Coin packs and a premium product are bought through the
 * BillingProcessor, and premium accounts get no banner or interstitial ads.
 */
package com.dorverex.android.picturepuzzle

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast

import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.SkuDetails
import com.anjlab.android.iab.v3.TransactionDetails
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.facebook.share.model.SharePhoto
import com.facebook.share.model.SharePhotoContent
import com.facebook.share.widget.ShareDialog
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Random

/**
 * The activity is also the billing callback handler, so purchase results come back to
 * onProductPurchased here.
 */
class PuzzleActivity : AppCompatActivity(), BillingProcessor.IBillingHandler {
    /**
     * Created in onCreate before the first isPremiumAccount call needs it, and released in
     * onDestroy.
     */
    private lateinit var bp: BillingProcessor
    private lateinit var mpTap: MediaPlayer
    private lateinit var mpWrong: MediaPlayer
    private lateinit var mpCorrect: MediaPlayer
    private lateinit var mAdView: AdView
    /**
     * Category of the current question; showStats uses it to reload reward, cost, ad interval and
     * ad counter.
     */
    private var categoryID: Int = 0
    /**
     * Coin price of revealing a letter, loaded per category by showStats; buyHint compares points
     * against it.
     */
    private var cost: Int = 0
    /**
     * Category reward shown in correctDialog; onProductPurchased uses a local of the same name, so
     * this field is left alone there.
     */
    private var reward: Int = 0
    private var questionID: Int = 0
    /**
     * Coin balance as of the last showStats; buyHint and buyClues check it before spending, so
     * showStats must run after any change to the coins.
     */
    private var points: Int = 0
    private var level: Int = 0
    private val premiumProductID: String = "premium"
    /**
     * Letters now on the board in cell order, rebuilt from scratch by getAnswerSoFar and cleared
     * after a correct answer.
     */
    private var answerSoFar: String = ""
    /**
     * The category's stored ad counter, loaded by showStats; showInterstitialAd shows an ad when
     * it equals adInterval.
     */
    private var questionCounter: Int = 0
    /**
     * The answer with its spaces kept; a space takes a board cell but no key.
     */
    private var secretWord: String = ""
    /**
     * letter and position are overwritten for each row that getBoughtLetters reads.
     */
    private var letter: String = ""
    private var position: Int = 0
    /**
     * Holds 5 only until the first showStats replaces it with the category's value.
     */
    private var adInterval: Int = 5
    /**
     * Clue text for the current question, shown in textViewClue01 and passed to PictureActivity.
     */
    private var clue:String = ""
    private lateinit var nagMessages: MutableList<String>
    private lateinit var coinUnits: MutableList<Int>
    /**
     * Built with this activity at field initialization, but the database is only created and
     * opened in openDB.
     */
    private var myDbHelper: DatabaseHelper = DatabaseHelper(this)
    private val exprHelper: EvaluateExpr = EvaluateExpr()
    private lateinit var mPublisherInterstitialAd: PublisherInterstitialAd
    /**
     * Once getQuestion sets this, setupEverything picks random questions and skips bought-letter
     * restore and point updates.
     */
    private var isMaxLevel = false
    /**
     * Request code that onRequestPermissionsResult matches to finish a share after the storage
     * grant.
     */
    private val MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: Int = 101
    private val stash = Stash()

    /**
     * Wires the views, then starts billing, ads, the database and sounds, and finally sets up the
     * first question. Billing comes before the premium check, and openDB comes before
     * setupEverything because the set-up reads the database.
     */
    @SuppressLint("ClickableViewAccessibility", "CutPasteId")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_puzzle)
        supportActionBar?.hide()

        // Twelve key buttons; they all go to updateAnswer, and updateKeyboard assigns their
        // letters by table row rather than by these ids.
        val button11: Button = findViewById(R.id.button11)
        val button12: Button = findViewById(R.id.button12)
        val button13: Button = findViewById(R.id.button13)
        val button14: Button = findViewById(R.id.button14)
        val button15: Button = findViewById(R.id.button15)
        val button16: Button = findViewById(R.id.button16)

        val button1: Button = findViewById(R.id.button1)
        val button2: Button = findViewById(R.id.button2)
        val button3: Button = findViewById(R.id.button3)
        val button4: Button = findViewById(R.id.button4)
        val button5: Button = findViewById(R.id.button5)
        val button6: Button = findViewById(R.id.button6)

        val keyboardRow01: TableRow = findViewById(R.id.TableRowKeyboard01)
        val keyboardRow02: TableRow = findViewById(R.id.TableRowKeyboard02)

        // Fourteen answer cells; a tap on any of them tries to return its letter to the keyboard.
        val textView01: TextView = findViewById(R.id.textView01)
        val textView02: TextView = findViewById(R.id.textView02)
        val textView03: TextView = findViewById(R.id.textView03)
        val textView04: TextView = findViewById(R.id.textView04)
        val textView05: TextView = findViewById(R.id.textView05)
        val textView06: TextView = findViewById(R.id.textView06)
        val textView07: TextView = findViewById(R.id.textView07)
        val textView11: TextView = findViewById(R.id.textView11)
        val textView12: TextView = findViewById(R.id.textView12)
        val textView13: TextView = findViewById(R.id.textView13)
        val textView14: TextView = findViewById(R.id.textView14)
        val textView15: TextView = findViewById(R.id.textView15)
        val textView16: TextView = findViewById(R.id.textView16)
        val textView17: TextView = findViewById(R.id.textView17)

        button11.setOnClickListener { updateAnswer(button11) }
        button12.setOnClickListener { updateAnswer(button12) }
        button13.setOnClickListener { updateAnswer(button13) }
        button14.setOnClickListener { updateAnswer(button14) }
        button15.setOnClickListener { updateAnswer(button15) }
        button16.setOnClickListener { updateAnswer(button16) }
        button1.setOnClickListener { updateAnswer(button1) }
        button2.setOnClickListener { updateAnswer(button2) }
        button3.setOnClickListener { updateAnswer(button3) }
        button4.setOnClickListener { updateAnswer(button4) }
        button5.setOnClickListener { updateAnswer(button5) }
        button6.setOnClickListener { updateAnswer(button6) }

        // Both keyboard rows are passed so that backToKeyboard can reopen a hidden key in either
        // row.
        textView01.setOnClickListener { backToKeyboard(textView01, keyboardRow01, keyboardRow02) }
        textView02.setOnClickListener { backToKeyboard(textView02, keyboardRow01, keyboardRow02) }
        textView03.setOnClickListener { backToKeyboard(textView03, keyboardRow01, keyboardRow02) }
        textView04.setOnClickListener { backToKeyboard(textView04, keyboardRow01, keyboardRow02) }
        textView05.setOnClickListener { backToKeyboard(textView05, keyboardRow01, keyboardRow02) }
        textView06.setOnClickListener { backToKeyboard(textView06, keyboardRow01, keyboardRow02) }
        textView07.setOnClickListener { backToKeyboard(textView07, keyboardRow01, keyboardRow02) }
        textView11.setOnClickListener { backToKeyboard(textView11, keyboardRow01, keyboardRow02) }
        textView12.setOnClickListener { backToKeyboard(textView12, keyboardRow01, keyboardRow02) }
        textView13.setOnClickListener { backToKeyboard(textView13, keyboardRow01, keyboardRow02) }
        textView14.setOnClickListener { backToKeyboard(textView14, keyboardRow01, keyboardRow02) }
        textView15.setOnClickListener { backToKeyboard(textView15, keyboardRow01, keyboardRow02) }
        textView16.setOnClickListener { backToKeyboard(textView16, keyboardRow01, keyboardRow02) }
        textView17.setOnClickListener { backToKeyboard(textView17, keyboardRow01, keyboardRow02) }

        val imageButtonBack: ImageButton = findViewById(R.id.imageButtonBack)
        val imageButtonClue: ImageButton = findViewById(R.id.imageButtonClue)
        val imageButtonRevealLetter: ImageButton = findViewById(R.id.imageButtonReveal)
        val imageViewShare: ImageView = findViewById(R.id.imageViewShare)
        val imageViewPoints: ImageView = findViewById(R.id.imageViewPoints)
        val textViewRemarks: TextView = findViewById(R.id.textViewRemarks)
        val imageViewQuestion: ImageView = findViewById(R.id.imageViewQuestion)

        imageButtonBack.setOnClickListener {
            finish()
        }

        imageButtonClue.setOnClickListener {
            processHint()
        }

        imageButtonRevealLetter.setOnClickListener {
            playSound("tap")
            // The price shown is the category cost loaded by showStats, and buyHint runs only if
            // the player answers yes.
            customDialog("Reveal a correct letter for $cost coins?", this::buyHint)
        }

        imageViewShare.setOnClickListener {
            playSound("tap")
            // Without the storage grant the player is told why and then asked;
            // onRequestPermissionsResult takes the share further once it is granted.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                popupDialog("To use this feature, the app needs access to external storage.", this::askPermission)
            } else {
                val mainLayout: View = findViewById(R.id.constraintLayoutMain)
                val bitmap = screenShot(mainLayout)
                shareDialog(bitmap)
            }
        }

        textViewRemarks.setOnClickListener {
            buyPoints()
        }

        imageViewPoints.setOnClickListener {
            buyPoints()
        }

        imageViewQuestion.setOnClickListener {
            // A questionID of 0 means no question was loaded, so the tap closes the screen.
            if (questionID == 0) {
                finish()
            } else {
                playSound("tap")
                // The hint lists the stored keyboard letters in a new random order and counts
                // letters without spaces, so "SUN HAT" gives "6 letters from (...)".
                val keyboard = shuffleWord(myDbHelper.getKeyboard(questionID))
                val size = secretWord.replace(" ", "").length
                val myIntent = Intent(this, PictureActivity::class.java)
                myIntent.putExtra("questionID", questionID)
                myIntent.putExtra("category", findViewById<TextView>(R.id.textViewCategory).text)
                myIntent.putExtra("answer", "$size letters from ($keyboard)")
                myIntent.putExtra("remarks", clue)
                startActivity(myIntent)
            }
        }

        // Owned purchases are loaded before isPremiumAccount asks about the premium product.
        bp = BillingProcessor.newBillingProcessor(this, stash.bpKey, this)
        bp.initialize()
        bp.loadOwnedPurchasesFromGoogle()
        // For premium accounts mAdView and the interstitial stay uninitialized; showStats checks
        // isInitialized and showInterstitialAd returns early, so neither touches them.
        if (!isPremiumAccount()) {
            MobileAds.initialize(this, stash.droidID)
            mAdView = findViewById(R.id.adView)
            val adRequest: AdRequest = AdRequest.Builder().build()
            mAdView.loadAd(adRequest)
            mPublisherInterstitialAd = PublisherInterstitialAd(this)
            mPublisherInterstitialAd.adUnitId = stash.fullPageAdID
        }

        val textViewClue01: TextView = findViewById(R.id.textViewClue01)
        textViewClue01.movementMethod = ScrollingMovementMethod()

        // A tap puts the full clue text back in the scrolling clue view.
        textViewClue01.setOnClickListener { textViewClue01.text = clue }

        setupNagMessages()

        setupCoinUnits()

        // The database must exist and be open before setupEverything reads the first question.
        openDB()

        prepSoundFX()
        setupEverything()
    }

    /**
     * Creates the three effect players from raw resources.
     */
    private fun prepSoundFX() {
        // onResume calls this again, so the players it replaces are released first.
        if (::mpTap.isInitialized) { mpTap.release(); mpCorrect.release(); mpWrong.release() }
        mpTap = MediaPlayer.create(this, R.raw.buttontap)
        mpCorrect = MediaPlayer.create(this, R.raw.correct)
        mpWrong = MediaPlayer.create(this, R.raw.wrong)
    }

    /**
     * Sound players are rebuilt on each resume, before the superclass call.
     */
    public override fun onResume() {
        prepSoundFX()
        super.onResume()
    }

    /**
     * Plays nothing when the stored sound setting is off or the type is not one of the three
     * names.
     */
    private fun playSound(type: String) {
        if (myDbHelper.getSoundSetting()) {
            when (type) {
                "tap" -> { mpTap.start() }
                "wrong" -> { mpWrong.start() }
                "correct" -> { mpCorrect.start() }
            }
        }
    }

    // This method is called when the BillingProcessor was initialized and it's ready to purchase
    override fun onBillingInitialized() {

    }

    // This method is called when a purchase is completed
    override fun onProductPurchased(productId: String, details: TransactionDetails?) {
        // Only coin packs are consumed, which lets them be bought again; the premium product stays
        // owned.
        if (productId != premiumProductID) {
            var reward: Int = 0
            bp.consumePurchase(productId)
            // An id outside the five packs leaves reward at 0, and the zero is still saved and
            // reported.
            when (productId) {
                "coin350" -> { reward = 350 }
                "coin750" -> { reward = 750 }
                "coin2000" -> { reward = 2000 }
                "coin4500" -> { reward = 4500 }
                "coin10000" -> { reward = 10000 }
            }
            // The bought coins are saved under the current category, and showStats then reloads
            // the balance shown.
            myDbHelper.savePurchasedPoints(categoryID, reward)
            showStats()
            popupDialog("$reward game coins were successfully added!")
        }
    }

    // This method is called when an error in the billing process occurs
    override fun onBillingError(errorCode: Int, error: Throwable?) {

    }

    // This method is called when purchase history was restored and the list of all owned PRODUCT ID's
    // was loaded from Google Play
    override fun onPurchaseHistoryRestored() {

    }

    // Let the billing processor handle the activity result first
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The billing processor sees each result first, and only results it does not handle reach
        // the superclass.
        if (!bp.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * With no clue text the player is told there are none; clues already bought are shown for
     * free; otherwise the player is offered a purchase.
     */
    private fun processHint() {
        if (myDbHelper.getClueText(questionID).isEmpty()) {
            Log.d("TAG", "$questionID")
            popupDialog("Sorry, no other clues available for this question")
        } else {
            val boughtClues = myDbHelper.getBoughtClues(questionID)
            if (boughtClues.isEmpty()) {
                askToBuyClues()
            } else {
                popupDialog(boughtClues)
            }
        }
    }

    private fun askToBuyClues() {
        // The clue price comes per question from the database, not from the category cost field.
        val cost = myDbHelper.getClueCost(questionID)
        customDialog("Reveal a clue for $cost coins?", this::buyClues)
    }

    private fun buyClues() {
        val cost = myDbHelper.getClueCost(questionID)
        // points reflects the last showStats, which runs after every coin change made on this
        // screen.
        if (points < cost) {
            popupDialog("Sorry, you don't have enough coins!", this::offerPoints)
        } else {
            // The clue is recorded first, then all bought clues are shown and the coin display is
            // refreshed.
            myDbHelper.buyClue(questionID, categoryID)
            popupDialog(myDbHelper.getBoughtClues(questionID))
            showStats()
        }
    }

    /**
     * The answer arrives in onRequestPermissionsResult under request code 101.
     */
    fun askPermission() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE
        )
    }

    /**
     * Releases the billing connection, the three sound players and the database before the
     * superclass teardown.
     */
    public override fun onDestroy() {
        // The billing connection and the sounds are released before the activity is torn down.
        bp.release()
        mpTap.release(); mpCorrect.release(); mpWrong.release()
        myDbHelper.close()
        super.onDestroy()
    }

    /**
     * Any exception from the billing check is shown to the player and counts as not premium.
     */
    private fun isPremiumAccount() : Boolean {
        var isPremiumAccount = false
        try {
            isPremiumAccount = bp.isPurchased(premiumProductID)
        } catch (e: Exception) {
            popupDialog(e.message.toString())
        }
        return isPremiumAccount
    }

    /**
     * Amounts follow the same order as the coin product ids handled in onProductPurchased.
     */
    private fun setupCoinUnits() {
        coinUnits = mutableListOf(350)
        coinUnits.add(750)
        coinUnits.add(2000)
        coinUnits.add(4500)
        coinUnits.add(10000)
    }

    /**
     * checkAnswer picks one of these at random after a wrong full answer.
     */
    private fun setupNagMessages() {
        nagMessages = mutableListOf("Ooppsss! Please try again!")
        nagMessages.add("Oh ow! That is not correct!")
        nagMessages.add("Hhmmm! Almost, but not quite! Please try again!")
        nagMessages.add("Seriously!? You got it wrong!")
    }

    /**
     * Only the first grant result is checked; on a grant the same screenshot-and-share runs as in
     * the share click, and a denial does nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val mainLayout: View = findViewById(R.id.constraintLayoutMain)
                val bitmap = screenShot(mainLayout)
                shareDialog(bitmap)
            }
        }
    }

    // This method draws the given view into a bitmap
    private fun screenShot(view: View): Bitmap {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        return bitmap
    }

    // This method is to add text into the screenshot image
    private fun shareImage(shareThis: String): Bitmap {
        val myView: View = findViewById(R.id.constraintLayoutMain)
        val bitmap = screenShot(myView)
        val result = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        val tPaint = Paint()
        tPaint.textSize = 35F
        tPaint.color = Color.BLACK
        tPaint.style = Paint.Style.FILL
        canvas.drawBitmap(bitmap,0F,0F,null)
        val height = tPaint.measureText("yY")
        val width = tPaint.measureText(shareThis)
        canvas.drawText(shareThis, (bitmap.width-width)/2,(height+15), tPaint)

        return result
    }

    /**
     * Chooses the question, then loads clue and stats, builds the secret word, clears and lays out
     * the board, builds the keyboard and restores bought letters. eraseBoard must come before
     * initBoards, which only reveals cells, and bought letters come last so that their keys
     * already exist to be hidden.
     */
    private fun setupEverything() {
        if (isMaxLevel) {
            // In max-level mode any question is used, and its category is looked up from it.
            questionID = myDbHelper.getAnyQuestion()
            categoryID = myDbHelper.getCategoryIDByQuestionID(questionID)
        } else {
            getQuestion()
        }
        clue = myDbHelper.getClue(questionID)
        findViewById<TextView>(R.id.textViewClue01).text = ""
        findViewById<TextView>(R.id.textViewClue01).text = clue
        showStats()
        // The stored word passes through exprHelper.reProcess before it is used as the answer.
        secretWord = exprHelper.reProcess(myDbHelper.getSecretWord(questionID))
        eraseBoard()
        initBoards()
        initKeyboard(secretWord)
        // Bought letters are restored only outside max-level mode.
        if (!isMaxLevel) {
            getBoughtLetters(questionID)
        }
    }

    /**
     * When the database reports the max level, the dialog's button calls setupEverything again,
     * which then takes its random-question branch.
     */
    private fun getQuestion() {
        isMaxLevel = myDbHelper.isMaxLevel()
        if (isMaxLevel) {
            popupDialog("You have reached the maximum level. Random questions will be asked from now on!",
                "Congratulations!!!", this::setupEverything)
        } else {
            // Get category id
            categoryID = myDbHelper.getCurrentCategoryID()
            // A category ID of 0 means none is current, so an open category is taken instead.
            if (categoryID == 0) categoryID = myDbHelper.getOpenCategory()
            // Get question id
            questionID = myDbHelper.getQuestion(categoryID)
            // Get category id again
            categoryID = myDbHelper.getCurrentCategoryID()
        }
    }

    /**
     * Reloads the category values and the coin and level display from the database; it runs after
     * each step that can change them.
     */
    private fun showStats() {
        val textViewCategory: TextView = findViewById(R.id.textViewCategory)
        val textViewLevel: TextView = findViewById(R.id.textViewLevel)
        val textViewRemarks: TextView = findViewById(R.id.textViewRemarks)
        textViewCategory.text = myDbHelper.getCategoryByCategoryID(categoryID)
        reward = myDbHelper.getReward(categoryID)
        cost = myDbHelper.getCost(categoryID)
        adInterval = myDbHelper.getAdsInterval(categoryID)
        questionCounter = myDbHelper.getAdsCounter(categoryID)

        // Display game coins and level
        points = myDbHelper.getPoints()
        level = myDbHelper.getLevel()
        textViewRemarks.text = points.toString()
        textViewLevel.text = resources.getString(R.string.level, level)

        // Load an interstitial ad (premium accounts have none)
        if (::mPublisherInterstitialAd.isInitialized) {
            // A fresh interstitial request is made on each call, but only when the ad object
            // exists, which means the account is not premium.
            mPublisherInterstitialAd.loadAd(PublisherAdRequest.Builder().build())
        }
    }

    /**
     * Reveals one cell per character of secretWord, spaces included. Index j uses row 1 while it
     * is below row 1's child count, and otherwise row 2 at j minus row 2's child count; if both
     * rows had 8 cells, a 10-character word would use row 1 cells 0 to 7 and row 2 cells 0 and 1.
     */
    private fun initBoards() {
        val tableLayout: TableLayout = findViewById(R.id.tableLayout)
        val tableRowAnswer01: TableRow = findViewById(R.id.TableRowAnswer01)
        val tableRowAnswer02: TableRow = findViewById(R.id.TableRowAnswer02)

        var j = 0
        for (i in secretWord.indices) {
            val letter = secretWord[i]
            // Show the answer boards and mark the spaces on it
            if (j <= tableRowAnswer01.childCount - 1 ) {
                // Row 2 is hidden while j fits in row 1 and shown once j passes it; since j only
                // grows, the last character decides.
                tableRowAnswer02.visibility = View.GONE
                if (tableRowAnswer01.getChildAt(j) is TextView) {
                    val textView = tableRowAnswer01.getChildAt(j) as TextView
                    textView.visibility = View.VISIBLE
                    if (letter == ' ') {
                        // A space cell gets " ", which updateAnswerView passes over because it is
                        // neither empty nor "?", and which getAnswerSoFar drops after trimming.
                        textView.text = " "
                    }
                }
            } else {
                tableRowAnswer02.visibility = View.VISIBLE
                if (tableRowAnswer02.getChildAt(j - tableRowAnswer02.childCount) is TextView) {
                    val textView = tableRowAnswer02.getChildAt(j - tableRowAnswer02.childCount) as TextView
                    textView.visibility = View.VISIBLE
                    if (letter == ' ') {
                        textView.text = " "
                    }
                }
            }
            j++
        }

        // Center the answer boards
        tableRowAnswer01.gravity = Gravity.CENTER
        tableRowAnswer02.gravity = Gravity.CENTER
        tableLayout.gravity = Gravity.CENTER

        // Each board set-up counts once toward the interstitial interval.
        showInterstitialAd()

        // Load the question image on the image view
        val imageViewQuestion: ImageView = findViewById(R.id.imageViewQuestion)
        // The question image from the database fades in over 1000 ms.
        GlideApp.with(this).load(myDbHelper.getImage(questionID)).fitCenter()
            .transition(DrawableTransitionOptions.withCrossFade(1000)).into(imageViewQuestion)
    }

    /**
     * When the counter equals the interval, an ad is shown if one is loaded, and updateAdsCounter
     * gets true; otherwise it gets false. Premium accounts return before the counter is touched.
     */
    private fun showInterstitialAd() {
        if (isPremiumAccount()) {
            return
        } else {
            if (questionCounter == adInterval) {
                if (mPublisherInterstitialAd.isLoaded) {
                    mPublisherInterstitialAd.show()
                } else {
                    Log.d("TAG", "The interstitial wasn't loaded yet.")
                }
                myDbHelper.updateAdsCounter(categoryID, true)
            } else {
                myDbHelper.updateAdsCounter(categoryID, false)
            }
        }
    }

    /**
     * Each row is checked at indices 0 to 7; getChildAt past the end returns null, which fails the
     * TextView check.
     */
    private fun eraseBoard() {
        val tableRowAnswer01: TableRow = findViewById(R.id.TableRowAnswer01)
        val tableRowAnswer02: TableRow = findViewById(R.id.TableRowAnswer02)

        // Reset the boards
        for (i in 0..7) {
            if (tableRowAnswer01.getChildAt(i) is TextView) {
                val viewCheck1 = tableRowAnswer01.getChildAt(i) as TextView
                viewCheck1.text = "?"
                // Clearing the tag removes any "bought" mark, so the cell can again be returned or
                // filled.
                viewCheck1.tag = ""
                viewCheck1.visibility = View.GONE
            }
        }
        for (i in 0..7) {
            if (tableRowAnswer02.getChildAt(i) is TextView) {
                val viewCheck2 = tableRowAnswer02.getChildAt(i) as TextView
                viewCheck2.text = "?"
                viewCheck2.tag = ""
                viewCheck2.visibility = View.GONE
            }
        }
    }

    /**
     * Builds a twelve-key keyboard once per question and stores it; for "SUN HAT" the keys are S,
     * U, N, H, A, T plus six shuffled letters that are not in the answer. An answer of twelve or
     * more letters uses its own letters only. The stored keyboard is shuffled again each time, and
     * if it lacks any answer letter it is cleared and rebuilt through the recursive call.
     */
    private fun initKeyboard(answer: String) {
        // answerLetters is the answer without spaces. Repeated letters stay, so each key is used
        // once per occurrence.
        val answerLetters = answer.replace(" ", "")
        var keyboard = myDbHelper.getKeyboard(questionID)

        if (keyboard.isEmpty()) {
            var alphabet = ""
            val abc: String = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
            // Filler comes only from uppercase A to Z, compared case-sensitively with the answer
            // letters.
            for (i in abc.indices) {
                val currentChar = abc[i]
                if (!answerLetters.contains(currentChar)) {
                    alphabet += currentChar
                }
            }
            alphabet = shuffleWord(alphabet)
            // Filler fills the rest of twelve: 6 answer letters take 12 minus 6 = 6 filler
            // letters.
            keyboard = if (answerLetters.length <12 ) {
                answerLetters + alphabet.substring(0, (12-answerLetters.length) )
            } else {
                answerLetters
            }

            // save the keyboard for the next time this question is selected
            myDbHelper.updateKeyboard(questionID, keyboard)
        }
        keyboard = shuffleWord(keyboard)

        // wordIsValid checks only that each answer letter occurs somewhere in the keyboard, not
        // how often.
        if (wordIsValid(answer, keyboard)) {
            updateKeyboard(keyboard)
        } else {
            myDbHelper.updateKeyboard(questionID, "")
            initKeyboard(answer)
        }
    }

    /**
     * Shows all twelve buttons blank, then puts characters 0 to 5 in row 02 and 6 to 11 in row 01,
     * so the keyboard needs at least twelve characters for substring(6,12); any beyond twelve are
     * not shown.
     */
    private fun updateKeyboard(keyboard:String) {
        val tableRowKeyboard01: TableRow = findViewById(R.id.TableRowKeyboard01)
        val tableRowKeyboard02: TableRow = findViewById(R.id.TableRowKeyboard02)

        // Reset keyboard
        for (i in 0 .. 5) {
            if (tableRowKeyboard02.getChildAt(i) is Button) {
                val button: Button = tableRowKeyboard02.getChildAt(i) as Button
                button.visibility = View.VISIBLE
                button.text = ""
            }
        }
        for (i in 0 .. 5) {
            if (tableRowKeyboard01.getChildAt(i) is Button) {
                val button: Button = tableRowKeyboard01.getChildAt(i) as Button
                button.visibility = View.VISIBLE
                button.text = ""
            }
        }

        //put the first 6 letters on the empty buttons of keyboard row 02
        val firstKeys: String = keyboard.substring(0,6)
        // Each letter goes into the first blank button, and since all were just cleared they fill
        // left to right.
        for (i in firstKeys.indices) {
            val currentChar = firstKeys[i]
            for (j in 0..5) {
                if (tableRowKeyboard02.getChildAt(j) is Button) {
                    val button: Button = tableRowKeyboard02.getChildAt(j) as Button
                    if (button.text.isEmpty() || button.text.isBlank()) {
                        button.visibility = View.VISIBLE
                        button.text = currentChar.toString()
                        break
                    }
                }
            }
        }

        //put the next 6 letters on the empty buttons of keyboard row 01
        val nextKeys: String = keyboard.substring(6,12)
        for (i in nextKeys.indices) {
            val currentChar = nextKeys[i]
            for (j in 0..5) {
                if (tableRowKeyboard01.getChildAt(j) is Button) {
                    val button: Button = tableRowKeyboard01.getChildAt(j) as Button
                    if (button.text.isEmpty() || button.text.isBlank()) {
                        button.visibility = View.VISIBLE
                        button.text = currentChar.toString()
                        break
                    }
                }
            }
        }
    }

    /**
     * Moves a random character from the rest of the word onto the result until none is left, so
     * "ABC" can give "CAB". The word must not be empty: the do-while still runs once and nextInt
     * gets a bound of 0, which throws.
     */
    private fun shuffleWord(word: String): String {
        var shuffled = ""
        var wordLocal = word
        do {
            val index = random(0 until  wordLocal.count())
            shuffled += wordLocal[index]
            wordLocal = wordLocal.removeRange(index, index + 1)
        } while(wordLocal.count() > 0)

        return shuffled
    }

    /**
     * The range is inclusive: 0 until 4 has last 3, so nextInt(4) + 0 gives 0 to 3.
     */
    private fun random(range: IntRange) : Int {
        return Random().nextInt(range.last + 1 - range.start) + range.start
    }

    /**
     * Spaces are skipped; the answer is valid when each of its other characters occurs in the
     * keyboard.
     */
    private fun wordIsValid(answer: String, keyboard: String): Boolean {
        var isValid = true
        for (i in answer.indices) {
            val char = answer[i]
            if (char == ' ') continue
            if (!keyboard.contains(char)) {
                isValid = false
                break
            }
        }
        return isValid
    }

    /**
     * Accepts a key only while fewer letters are placed than the answer has without spaces; the
     * key is hidden before the blank check, so a blank key also disappears.
     */
    private fun updateAnswer(button: Button) {
        playSound("tap")
        val answerViewValue = button.text.toString()

        // Spaces take no key, so a full board is as long as the answer without them.
        if (answerSoFar.length < secretWord.replace(" ", "").length) {
            button.visibility = View.INVISIBLE
            if (answerViewValue.isEmpty() || answerViewValue.isBlank()) return
            if (answerSoFar.length < secretWord.length) {
                // The letter goes in, the answer is rebuilt from the cells, and only then is it
                // checked.
                updateAnswerView(answerViewValue)
                getAnswerSoFar()
                checkAnswer()
            }
        } else {
            return
        }
    }

    /**
     * Acts only on a full board. A match resets answerSoFar, shows the reward dialog and, outside
     * max level, updates points; a mismatch leaves the board for the player to change.
     */
    private fun checkAnswer() {
        val secretWordString: String = secretWord.replace(" ", "")
        if (secretWordString.length == answerSoFar.length) {
            if (secretWordString == answerSoFar) {
                playSound("correct")
                answerSoFar = ""
                correctDialog()
                if (!isMaxLevel) {
                    myDbHelper.updatePoints(categoryID, questionID)
                }
            } else {
                playSound("wrong")
                // select a nag message and show it
                val randomNag = random(0 until nagMessages.size)
                popupDialog(nagMessages[randomNag])
            }
        }
    }

    /**
     * Fills the first cell in row 1, then row 2, whose text is empty or "?"; bought cells and
     * space cells hold other text and are passed over.
     */
    private fun updateAnswerView(letter: String) {
        var placed = false
        val tableRowAnswer01: TableRow = findViewById(R.id.TableRowAnswer01)
        val tableRowAnswer02: TableRow = findViewById(R.id.TableRowAnswer02)

        for (i in 0..7) {
            if (tableRowAnswer01.getChildAt(i) is TextView) {
                val viewCheck1 = tableRowAnswer01.getChildAt(i) as TextView
                if (viewCheck1.text.isEmpty() || viewCheck1.text == "?") {
                    viewCheck1.text = letter
                    placed = true
                    break
                }
            }
        }
        if (!placed) {
            for (i in 0..7) {
                if (tableRowAnswer02.getChildAt(i) is TextView) {
                    val viewCheck2 = tableRowAnswer02.getChildAt(i) as TextView
                    if (viewCheck2.text.isEmpty() || viewCheck2.text == "?") {
                        viewCheck2.text = letter
                        break
                    }
                }
            }
        }
    }

    /**
     * Reads visible cells in row order and keeps those that are neither blank after trimming nor
     * "?"; cells "S", "?", "N" give "SN", so a gap shortens the answer instead of leaving a hole.
     */
    private fun getAnswerSoFar() {
        //checks the boards and determines the user's answer so far
        val tableRowAnswer01: TableRow = findViewById(R.id.TableRowAnswer01)
        val tableRowAnswer02: TableRow = findViewById(R.id.TableRowAnswer02)

        answerSoFar = ""
        for (i in 0..7) {
            if (tableRowAnswer01.getChildAt(i) is TextView) {
                val viewCheck1 = tableRowAnswer01.getChildAt(i) as TextView
                if (viewCheck1.visibility == View.VISIBLE) {
                    val cellText = viewCheck1.text.toString().trim()
                    if (cellText.isEmpty() || cellText.isBlank()) continue
                    if (cellText != "?") {
                        answerSoFar += cellText
                    }
                }
            }
        }
        for (i in 0..7) {
            if (tableRowAnswer02.getChildAt(i) is TextView) {
                val viewCheck2 = tableRowAnswer02.getChildAt(i) as TextView
                if (viewCheck2.visibility == View.VISIBLE) {
                    val cellText = viewCheck2.text.toString().trim()
                    if (cellText.isEmpty() || cellText.isBlank()) continue
                    if (cellText != "?") {
                        answerSoFar += cellText
                    }
                }
            }
        }
    }

    /**
     * The OK button loads the next question before closing, and a touch outside does not dismiss,
     * so the player must go through OK.
     */
    private fun correctDialog() {
        val myDialog = Dialog(this)
        myDialog.setContentView(R.layout.dialogright)
        myDialog.setTitle("Very Good")
        myDialog.setCanceledOnTouchOutside(false)

        val textViewAnswer: TextView = myDialog.findViewById(R.id.textViewRemarks)
        // secretWord is shown with its spaces.
        textViewAnswer.text = secretWord

        val tableRowStars: TableRow = myDialog.findViewById(R.id.trStars)
        tableRowStars.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in_out))

        val button: ImageButton = myDialog.findViewById(R.id.btnOk)
        button.isEnabled = true
        button.setOnClickListener {
            setupEverything()
            myDialog.cancel()
        }

        val textViewRewards: TextView = myDialog.findViewById(R.id.textViewRewards)
        textViewRewards.text = resources.getString(R.string.reward, reward)

        myDialog.show()
    }

    /**
     * Offers three share targets for the screenshot; each closes this dialog after its attempt.
     */
    private fun shareDialog(image:Bitmap) {
        val myDialog = Dialog(this)
        myDialog.setContentView(R.layout.dialogsocial)
        myDialog.setTitle("")
        myDialog.setCanceledOnTouchOutside(false)

        val button: ImageButton = myDialog.findViewById(R.id.btnOk)
        button.isEnabled = true
        button.setOnClickListener {
            myDialog.cancel()
        }

        val fbShare: ImageView = myDialog.findViewById(R.id.imageViewFB)
        fbShare.isEnabled = true
        fbShare.setOnClickListener {
            val shareDialog = ShareDialog(this)
            val photo = SharePhoto.Builder()
                .setBitmap(image).build()
            val content = SharePhotoContent.Builder()
                .addPhoto(photo).build()
            // When the share dialog cannot show the photo, only a toast is shown.
            if (shareDialog.canShow(content)) {
                shareDialog.show(content)
            } else {
                Toast.makeText(this, "Failed to launch Facebook app!", Toast.LENGTH_SHORT).show()
            }
            myDialog.cancel()
        }

        val msgShare: ImageView = myDialog.findViewById(R.id.imageViewMSG)
        msgShare.isEnabled = true
        msgShare.setOnClickListener {
            shareToMessenger(image, "Can you help me guess the word?")
            myDialog.cancel()
        }

        val waShare: ImageView = myDialog.findViewById(R.id.imageViewWA)
        waShare.isEnabled = true
        waShare.setOnClickListener {
            shareToWhatsApp(image, "Can you help me guess the word?")
            myDialog.cancel()
        }

        myDialog.show()
    }

    /**
     * Needs the storage grant; the bitmap is inserted into MediaStore, and the returned content
     * string becomes the stream URI of an ACTION_SEND aimed at one package. Any exception,
     * including a missing target app, ends in a toast.
     */
    @SuppressLint("WrongConstant")
    private fun shareToMessenger(bitmap: Bitmap, shareText: String) {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            try {
                val bytes = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
                // insertImage returns the new image's URI as a string, which Uri.parse turns back
                // into a Uri.
                val path = MediaStore.Images.Media.insertImage(contentResolver, bitmap, "Picture", null)
                val uri = Uri.parse(path)
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                shareIntent.setPackage("com.facebook.orca")
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText)
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                shareIntent.type = "image/jpeg"
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                startActivity(shareIntent)
            } catch (e: Exception) {
                Toast.makeText(this, "Failed to launch Messenger!", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(this, "Please grant this app access to storage to continue!", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Works like shareToMessenger with the WhatsApp package and its own failure toast.
     */
    private fun shareToWhatsApp(bitmap: Bitmap, shareText: String) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED) {
            try {
                val bytes = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
                val path = MediaStore.Images.Media.insertImage(contentResolver, bitmap, "Picture", null)
                val uri = Uri.parse(path)
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                shareIntent.setPackage("com.whatsapp")
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText)
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                shareIntent.type = "image/jpeg"
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                startActivity(shareIntent)
            } catch (e: Exception) {
                Toast.makeText(this, "Failed to launch WhatsApp!", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(this, "Please grant this app access to storage to continue!", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * One-button message dialog whose OK only closes it.
     */
    private fun popupDialog(message:String) {
        val myDialog = Dialog(this)
        myDialog.setContentView(R.layout.popupdialog)
        myDialog.setTitle("")
        myDialog.setCanceledOnTouchOutside(false)

        // Each dialog loads the typeface from assets on every call.
        val myType = Typeface.createFromAsset(assets, "fonts/ostrich.ttf")
        val textViewAnswer: TextView = myDialog.findViewById(R.id.textViewMessage)
        textViewAnswer.typeface = myType
        textViewAnswer.text = message
        textViewAnswer.movementMethod = ScrollingMovementMethod()

        val button: ImageButton = myDialog.findViewById(R.id.btnOk)
        button.isEnabled = true
        button.setOnClickListener {
            myDialog.cancel()
        }
        myDialog.show()
    }

    /**
     * The callback runs before the dialog closes, so it may open another dialog.
     */
    private fun popupDialog(message:String, myFunction:() -> Unit) {
        val myDialog = Dialog(this)
        myDialog.setContentView(R.layout.popupdialog)
        myDialog.setTitle("")
        myDialog.setCanceledOnTouchOutside(false)

        val myType = Typeface.createFromAsset(assets, "fonts/ostrich.ttf")
        val textViewAnswer: TextView = myDialog.findViewById(R.id.textViewMessage)
        textViewAnswer.typeface = myType
        textViewAnswer.text = message
        textViewAnswer.movementMethod = ScrollingMovementMethod()

        val button: ImageButton = myDialog.findViewById(R.id.btnOk)
        button.isEnabled = true
        button.setOnClickListener {
            myFunction()
            myDialog.cancel()
        }
        myDialog.show()
    }

    /**
     * Header layout with a callback; the message comes first and the header second.
     */
    private fun popupDialog(message:String, header: String, myFunction:() -> Unit) {
        val myDialog = Dialog(this)
        myDialog.setContentView(R.layout.popupdialog2)
        myDialog.setTitle("")
        myDialog.setCanceledOnTouchOutside(false)

        val myType = Typeface.createFromAsset(assets, "fonts/ostrich.ttf")
        val textViewHeader: TextView = myDialog.findViewById(R.id.textViewHeader)
        val textViewAnswer: TextView = myDialog.findViewById(R.id.textViewMessage)
        textViewHeader.typeface = myType
        textViewHeader.text = header
        textViewAnswer.typeface = myType
        textViewAnswer.text = message
        textViewAnswer.movementMethod = ScrollingMovementMethod()

        val button: ImageButton = myDialog.findViewById(R.id.btnOk)
        button.isEnabled = true
        button.setOnClickListener {
            myFunction()
            myDialog.cancel()
        }
        myDialog.show()
    }

    /**
     * With two strings this overload takes the header first, unlike the other header overload
     * where the message comes first.
     */
    private fun popupDialog(header:String, message:String) {
        val myDialog = Dialog(this)
        myDialog.setContentView(R.layout.popupdialog2)
        myDialog.setTitle("")
        myDialog.setCanceledOnTouchOutside(false)

        val myType = Typeface.createFromAsset(assets, "fonts/ostrich.ttf")
        val textViewHeader: TextView = myDialog.findViewById(R.id.textViewHeader)
        val textViewAnswer: TextView = myDialog.findViewById(R.id.textViewMessage)
        textViewHeader.typeface = myType
        textViewHeader.text = header
        textViewAnswer.typeface = myType
        textViewAnswer.text = message
        textViewAnswer.movementMethod = ScrollingMovementMethod()

        val button: ImageButton = myDialog.findViewById(R.id.btnOk)
        button.isEnabled = true
        button.setOnClickListener {
            myDialog.cancel()
        }
        myDialog.show()
    }

    /**
     * Both buttons only close this dialog.
     */
    private fun customDialog(message:String) {
        val myDialog = Dialog(this)
        myDialog.setContentView(R.layout.customdialog)
        myDialog.setTitle("")
        myDialog.setCanceledOnTouchOutside(false)

        val myType = Typeface.createFromAsset(assets, "fonts/ostrich.ttf")
        val textView: TextView = myDialog.findViewById(R.id.textViewMessage)
        textView.typeface = myType
        textView.text = message

        val btnYes: ImageButton = myDialog.findViewById(R.id.btnYes)
        btnYes.isEnabled = true
        btnYes.setOnClickListener {
            myDialog.cancel()
        }

        val btnNo: ImageButton = myDialog.findViewById(R.id.btnNo)
        btnNo.isEnabled = true
        btnNo.setOnClickListener {
            myDialog.cancel()
        }

        myDialog.show()
    }

    /**
     * Only yes runs the callback, before the dialog closes; no just closes.
     */
    private fun customDialog(message:String, yesFunction: () -> Unit) {
        val myDialog = Dialog(this)
        myDialog.setContentView(R.layout.customdialog)
        myDialog.setTitle("")
        myDialog.setCanceledOnTouchOutside(false)

        val myType = Typeface.createFromAsset(assets, "fonts/ostrich.ttf")
        val textView: TextView = myDialog.findViewById(R.id.textViewMessage)
        textView.typeface = myType
        textView.text = message
        textView.movementMethod = ScrollingMovementMethod()

        val btnYes: ImageButton = myDialog.findViewById(R.id.btnYes)
        btnYes.isEnabled = true
        btnYes.setOnClickListener {
            yesFunction()
            myDialog.cancel()
        }

        val btnNo: ImageButton = myDialog.findViewById(R.id.btnNo)
        btnNo.isEnabled = true
        btnNo.setOnClickListener {
            myDialog.cancel()
        }

        myDialog.show()
    }

    /**
     * Each button runs its own callback and then closes the dialog.
     */
    private fun customDialog(message:String, yesFunction:() -> Unit, noFunction: () -> Unit) {
        val myDialog = Dialog(this)
        myDialog.setContentView(R.layout.customdialog)
        myDialog.setTitle("")
        myDialog.setCanceledOnTouchOutside(false)

        val myType = Typeface.createFromAsset(assets, "fonts/ostrich.ttf")
        val textView: TextView = myDialog.findViewById(R.id.textViewMessage)
        textView.typeface = myType
        textView.text = message

        val btnYes: ImageButton = myDialog.findViewById(R.id.btnYes)
        btnYes.isEnabled = true
        btnYes.setOnClickListener {
            yesFunction()
            myDialog.cancel()
        }

        val btnNo: ImageButton = myDialog.findViewById(R.id.btnNo)
        btnNo.isEnabled = true
        btnNo.setOnClickListener {
            noFunction()
            myDialog.cancel()
        }

        myDialog.show()
    }

    /**
     * Picks a random unbought non-space index of secretWord and places its letter; for "SUN HAT",
     * index 3 is the space and is never chosen.
     */
    fun buyHint() {
        if (points < cost) {
            popupDialog("Sorry, you don't have enough coins!", this::offerPoints)
        } else {
            val positions = arrayListOf<Int>()
            for (i in secretWord.indices) {
                if (secretWord[i] == ' ') continue
                positions.add(i)
            }
            // Get previously bought letters
            val alreadyBought: List<Int> = myDbHelper.getAllPositionBought(questionID)

            // Remove those from the positions
            for (item in alreadyBought.indices) positions.remove(alreadyBought[item])

            // Shuffle and get a random position
            positions.shuffle()
            // At least one unbought position must remain; with none left, positions is empty and
            // this index throws.
            val position = positions[0]

            val letter = secretWord[position].toString()
            // The letter is announced only while fewer than letters minus one are bought: with 6
            // letters, 4 bought shows it, while 5 bought does not, leaving the last letter to
            // checkAnswer.
            if (alreadyBought.size < secretWord.replace(" ", "").length - 1) {
                popupDialog("One of the correct letters is '$letter'")
            }
            // The purchase is recorded with its position; showStats below reloads the coin
            // balance.
            myDbHelper.buyLetter(questionID, letter, position)
            resetBoards(position, letter)
            // Check the answer, which acts only when this letter completes the board
            getAnswerSoFar()
            checkAnswer()
            showStats()
        }
    }

    /**
     * Yes opens the coin purchase flow.
     */
    private fun offerPoints() {
        customDialog("Do you want to buy coins?", this::buyPoints)
    }

    /**
     * Shows the buying choices only when one-time purchases are supported; any billing exception
     * is shown as a message.
     */
    private fun buyPoints() {
        playSound("tap")
        try {
            if (bp.isOneTimePurchaseSupported) {
                buyPointsDialog()
            } else {
                popupDialog("Sorry, purchase is not supported!")
            }
        } catch (e: Exception) {
            popupDialog(e.message.toString())
        }
    }

    /**
     * Five coin buttons and one premium button, each starting a purchase and closing the dialog;
     * prices come from the store listing.
     */
    private fun buyPointsDialog() {
        val myDialog = Dialog(this)
        myDialog.setContentView(R.layout.buycoins)
        myDialog.setTitle("Buy Coins")
        myDialog.setCanceledOnTouchOutside(false)

        val button: ImageButton = myDialog.findViewById(R.id.btnOk)
        button.isEnabled = true
        button.setOnClickListener {
            myDialog.cancel()
        }

        //-----------------------------------------------------------
        val buttonAmount01: Button = myDialog.findViewById(R.id.buttonAmount01)
        buttonAmount01.isEnabled = true
        buttonAmount01.setOnClickListener {
            buyCoins("coin350")
            myDialog.cancel()
        }

        //-----------------------------------------------------------
        val buttonAmount02: Button = myDialog.findViewById(R.id.buttonAmount02)
        buttonAmount02.isEnabled = true
        buttonAmount02.setOnClickListener {
            buyCoins("coin750")
            myDialog.cancel()
        }

        //-----------------------------------------------------------
        val buttonAmount03: Button = myDialog.findViewById(R.id.buttonAmount03)
        buttonAmount03.isEnabled = true
        buttonAmount03.setOnClickListener {
            buyCoins("coin2000")
            myDialog.cancel()
        }

        //-----------------------------------------------------------
        val buttonAmount04: Button = myDialog.findViewById(R.id.buttonAmount04)
        buttonAmount04.isEnabled = true
        buttonAmount04.setOnClickListener {
            buyCoins("coin4500")
            myDialog.cancel()
        }

        //-----------------------------------------------------------
        val buttonAmount05: Button = myDialog.findViewById(R.id.buttonAmount05)
        buttonAmount05.isEnabled = true
        buttonAmount05.setOnClickListener {
            buyCoins("coin10000")
            myDialog.cancel()
        }

        //-----------------------------------------------------------
        val buttonAmount06: Button = myDialog.findViewById(R.id.buttonAmount06)
        // The premium button is disabled once premium is owned.
        buttonAmount06.isEnabled = !bp.isPurchased(premiumProductID)
        buttonAmount06.setOnClickListener {
            buyCoins(premiumProductID)
            myDialog.cancel()
        }

        // Products missing from the listing result keep their layout text.
        for (skuInfo in getProductDetails())
        {
            when (skuInfo.productId) {
                "coin350" -> {
                    buttonAmount01.text = resources.getString(R.string.amount, skuInfo.priceText)
                }
                "coin750" -> {
                    buttonAmount02.text = resources.getString(R.string.amount, skuInfo.priceText)
                }
                "coin2000" -> {
                    buttonAmount03.text = resources.getString(R.string.amount, skuInfo.priceText)
                }
                "coin4500" -> {
                    buttonAmount04.text = resources.getString(R.string.amount, skuInfo.priceText)
                }
                "coin10000" -> {
                    buttonAmount05.text = resources.getString(R.string.amount, skuInfo.priceText)
                }
                premiumProductID -> {
                    buttonAmount06.text = resources.getString(R.string.amount, skuInfo.priceText)
                }
            }
        }

        myDialog.show()
    }

    /**
     * The loop reads a row before moving, so it relies on the cursor returned by getBoughtLetters
     * already being on its first row; an empty cursor skips straight to close.
     */
    private fun getBoughtLetters(questionID: Int) {
        val boughtLetters = myDbHelper.getBoughtLetters(questionID)
        if (boughtLetters.count > 0) {
            do {
                position = boughtLetters.getInt(boughtLetters.getColumnIndex("position"))
                letter = boughtLetters.getString(boughtLetters.getColumnIndex("letter"))
                resetBoards(position, letter)
            } while (boughtLetters.moveToNext())
        }
        boughtLetters.close()
    }

    /**
     * Used when a letter is bought and when bought letters are restored during set-up; position
     * indexes secretWord with spaces counted.
     */
    private fun resetBoards(position: Int, letter: String) {
        var done = false
        // Keyboard
        val tableRowKeyboard01: TableRow = findViewById(R.id.TableRowKeyboard01)
        val tableRowKeyboard02: TableRow = findViewById(R.id.TableRowKeyboard02)
        // Answer board 01
        val tableRowAnswer01: TableRow = findViewById(R.id.TableRowAnswer01)
        // Row 1 takes positions inside its cells. Later positions go to row 2 at the position
        // minus row 2's child count, the same mapping initBoards uses. A letter the player put in
        // the cell goes back to the keyboard first. The "bought" tag makes backToKeyboard ignore
        // the cell, and updateAnswerView skips it because it holds a letter.
        if (position <= tableRowAnswer01.childCount - 1 && tableRowAnswer01.getChildAt(position) is TextView) {
            val textView = tableRowAnswer01.getChildAt(position) as TextView
            if (textView.text.isNotBlank() && textView.text != "?") backToKeyboard(textView, tableRowKeyboard01, tableRowKeyboard02)
            textView.text = letter
            textView.tag = "bought"
            done = true
        }
        // Answer board 02
        if (!done) {
            val tableRowAnswer02: TableRow = findViewById(R.id.TableRowAnswer02)
            if (position >= tableRowAnswer02.childCount - 1 && tableRowAnswer02.getChildAt(position - tableRowAnswer02.childCount) is TextView) {
                val textView = tableRowAnswer02.getChildAt(position - tableRowAnswer02.childCount) as TextView
                if (textView.text.isNotBlank() && textView.text != "?") backToKeyboard(textView, tableRowKeyboard01, tableRowKeyboard02)
                textView.text = letter
                textView.tag = "bought"
            }
        }

        // Hide the key of the bought letter
        done = false
        // Only one shown key with the letter is hidden, searching row 02 first. Other keys with
        // the same letter stay available.
        for (i in 0..5) {
            if (tableRowKeyboard02.getChildAt(i) is Button) {
                val button: Button = tableRowKeyboard02.getChildAt(i) as Button
                if (button.visibility == View.VISIBLE && button.text == letter){
                    button.visibility = View.INVISIBLE
                    done = true
                    break
                }
            }
        }

        // Hide the key of the bought letter
        if (!done) {
            for (i in 0..5) {
                if (tableRowKeyboard01.getChildAt(i) is Button) {
                    val button: Button = tableRowKeyboard01.getChildAt(i) as Button
                    if (button.visibility == View.VISIBLE) {
                        if (button.text == letter) {
                            button.visibility = View.INVISIBLE
                            break
                        }
                    }
                }
            }
        }
    }

    /**
     * The six product ids sent to the store, priced in buyPointsDialog.
     */
    private fun getProductDetails(): List<SkuDetails> {
        // This id list should be matched with the productIds you have configured in Google Play
        val purchaseProductList = ArrayList<String>()
        purchaseProductList.add("coin350")
        purchaseProductList.add("coin750")
        purchaseProductList.add("coin2000")
        purchaseProductList.add("coin4500")
        purchaseProductList.add("coin10000")
        purchaseProductList.add(premiumProductID)

        return bp.getPurchaseListingDetails(purchaseProductList)
    }

    /**
     * The purchase result returns through onActivityResult to the billing processor and then to
     * onProductPurchased.
     */
    private fun buyCoins(productId: String) {
        playSound("tap")
        try {
            bp.purchase(this, productId)
        } catch (e: Exception) {
            popupDialog(e.message.toString())
        }
    }

    /**
     * Returns the cell's letter to the first hidden key in row 02, else in row 01, writing the
     * letter onto that key; it may land on a different key than the one it came from. The cell
     * becomes "?" and answerSoFar is rebuilt.
     */
    fun backToKeyboard(textView:TextView, keyboardRow01:TableRow, keyboardRow02:TableRow) {
        playSound("tap")
        val cellText = textView.text
        // Bought, blank and "?" cells are left alone, though the tap sound has already played.
        if (textView.tag == "bought") return
        var keyShown = false
        if (cellText.isBlank() || cellText.isEmpty() || cellText == "?") return
        // Reset keyboard
        for (i in 0..5) {
            if (keyboardRow02.getChildAt(i) is Button) {
                val button: Button = keyboardRow02.getChildAt(i) as Button
                if (button.visibility == View.INVISIBLE) {
                    button.visibility = View.VISIBLE
                    button.text = cellText
                    keyShown = true
                    break
                }
            }
        }

        if (!keyShown) {
            // Show only one button in row 01 if all keys in row 02 are occupied
            for (i in 0..5) {
                if (keyboardRow01.getChildAt(i) is Button) {
                    val button: Button = keyboardRow01.getChildAt(i) as Button
                    if (button.visibility == View.INVISIBLE) {
                        button.visibility = View.VISIBLE
                        button.text = cellText
                        break
                    }
                }
            }
        }

        textView.text = "?"
        getAnswerSoFar()
    }

    /**
     * createDataBase builds the database from assets; an IOException becomes an Error, which stops
     * the activity before it is opened.
     */
    private fun openDB() {
        // Create the database from the assets if possible
        try {
            myDbHelper.createDataBase()
        } catch (ioe: IOException) {
            throw Error("Unable to create database")
        }
        // Then open it
        myDbHelper.openDataBase()
    }

}
