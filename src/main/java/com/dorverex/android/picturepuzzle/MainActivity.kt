/*
 * Main menu screen of a picture puzzle game: it opens the local database helper, wires menu
 * buttons that start the puzzle and category screens, and shows the saved coin total and level. At
 * startup it signs in to Firebase and reads the Category, Question and Clue nodes once. It applies
 * each record's insert, update or delete mode to the local database, fetching pictures through
 * Glide on background coroutines. A BillingProcessor sells coin packs, which are consumed and
 * credited, and a premium item whose ownership stops banner ads from loading. Order matters in
 * onCreate: the database opens first, and the billing processor is created before the premium
 * check and before any purchase button can use it.
 */
package com.dorverex.android.picturepuzzle

import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Typeface
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.SkuDetails
import com.anjlab.android.iab.v3.TransactionDetails
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import java.io.IOException
import java.util.Random

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Also serves as the billing callback target: the BillingProcessor created in onCreate reports
 * purchases back through the IBillingHandler methods below.
 */
class MainActivity : AppCompatActivity(), BillingProcessor.IBillingHandler {
    /**
     * categoryID, level, points and questionID are all reloaded from the database by showStats,
     * and categoryID is also the key under which purchased coins are saved.
     */
    private var categoryID = 0
    private var level = 0
    private lateinit var mAdView: AdView
    private lateinit var mpCorrect: MediaPlayer
    private lateinit var mpTap: MediaPlayer
    private lateinit var mpWrong: MediaPlayer
    private var points = 0
    private var questionID = 0
    /**
     * Built during field initialization with the activity as its context; openDB must run before
     * any other call on it, which is why onCreate calls openDB first.
     */
    internal var myDbHelper = DatabaseHelper(this)
    private lateinit var bp: BillingProcessor
    /**
     * Product ID of the premium purchase. onProductPurchased does not consume it, and
     * isPremiumAccount and the sixth dialog button check it.
     */
    private val premiumProductID = "premium"
    private val email = "content@puzzle.example"
    /**
     * Rewrites uppercased answers with reProcess before they are matched against stored questions.
     */
    internal val exprHelper = EvaluateExpr()
    private val stash = Stash()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_main)
        supportActionBar?.hide()

        // openDB creates and opens the database, so it has to come before initFirstRun and every
        // other helper call.
        openDB()
        myDbHelper.initFirstRun()//Initialize DB for first run
        prepSoundFX()

        //Privacy policy
        findViewById<TextView>(R.id.textViewPrivacyPolicy).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/picturepuzzle"))
            startActivity(intent)
        }

        //Logo
        findViewById<ImageView>(R.id.imageViewLogo).setOnClickListener {
            playSound("tap")
        }

        //Play button
        findViewById<Button>(R.id.buttonPlay).setOnClickListener {
            playSound("tap")
            val intent = Intent(this, PuzzleActivity::class.java)
            startActivity(intent)
        }

        //Buy coins
        findViewById<TextView>(R.id.textViewRemarks).setOnClickListener {
            buyPoints()
        }

        findViewById<ImageView>(R.id.imageViewPoints).setOnClickListener {
            buyPoints()
        }

        //Categories button
        findViewById<Button>(R.id.buttonCategories).setOnClickListener {
            playSound("tap")
            val intent = Intent(this, CategoryActivity::class.java)
            // The "source" extra gives CategoryActivity the name of the button that opened it:
            // "CategoryButton" here, "CompletedButton" below.
            intent.putExtra("source", "CategoryButton")
            startActivity(intent)
        }

        //Completed button
        findViewById<Button>(R.id.buttonCompleted).setOnClickListener {
            playSound("tap")
            // Opens the completed list only when the stored coin total is above 0. At 0 coins the
            // popup is shown and CategoryActivity is not started.
            if (myDbHelper.getPoints() > 0) {
                val intent = Intent(this, CategoryActivity::class.java)
                intent.putExtra("source", "CompletedButton")
                startActivity(intent)
            } else {
                popupDialog("You don't have completed items yet. Start Playing!")
            }
        }

        //ON OFF button
        turnOnOffSound()
        findViewById<Button>(R.id.buttonSound).setOnClickListener {
            playSound("tap")
            //Toggle sound setting
            if (findViewById<Button>(R.id.buttonSound).text == resources.getString(R.string.sound_on))
                myDbHelper.updateSoundSetting(true)
            else
                myDbHelper.updateSoundSetting(false)
            turnOnOffSound()
        }

        //Hide three buttons
        findViewById<Button>(R.id.buttonCategories).visibility = View.INVISIBLE
        findViewById<Button>(R.id.buttonCompleted).visibility = View.INVISIBLE
        findViewById<Button>(R.id.buttonSound).visibility = View.INVISIBLE

        //Show/hide menu buttons
        findViewById<ImageView>(R.id.imageViewOthers).setOnClickListener {
            playSound("tap")
            // Only the Categories button is checked because all three buttons change visibility
            // together, so its state stands for the group.
            if (findViewById<Button>(R.id.buttonCategories).visibility == View.VISIBLE) {
                //Hide the three buttons
                findViewById<Button>(R.id.buttonCategories).startAnimation(AnimationUtils.loadAnimation(this, R.anim.right_to_left))
                findViewById<Button>(R.id.buttonCompleted).startAnimation(AnimationUtils.loadAnimation(this, R.anim.right_to_left))
                findViewById<Button>(R.id.buttonSound).startAnimation(AnimationUtils.loadAnimation(this, R.anim.right_to_left))
                findViewById<Button>(R.id.buttonCategories).visibility = View.INVISIBLE
                findViewById<Button>(R.id.buttonCompleted).visibility = View.INVISIBLE
                findViewById<Button>(R.id.buttonSound).visibility = View.INVISIBLE
            } else {
                //Show the three buttons
                findViewById<Button>(R.id.buttonCategories).visibility = View.VISIBLE
                findViewById<Button>(R.id.buttonCompleted).visibility = View.VISIBLE
                findViewById<Button>(R.id.buttonSound).visibility = View.VISIBLE
                findViewById<Button>(R.id.buttonCategories).startAnimation(AnimationUtils.loadAnimation(this, R.anim.left_to_right))
                findViewById<Button>(R.id.buttonCompleted).startAnimation(AnimationUtils.loadAnimation(this, R.anim.left_to_right))
                findViewById<Button>(R.id.buttonSound).startAnimation(AnimationUtils.loadAnimation(this, R.anim.left_to_right))
            }
        }


        // Runs asynchronously: the Firebase results arrive after onCreate returns, so showStats
        // below reads the database before any downloaded change, and later onStart or onResume
        // calls pick those changes up.
        getNewContent()//Get new content from the internet

        // Created with the key held by Stash and this activity as handler. initialize starts the
        // billing connection that isPremiumAccount and the purchase calls use.
        bp = BillingProcessor.newBillingProcessor(this, stash.bpKey, this)
        bp.initialize()

        //Load previous purchased from Google
        bp.loadOwnedPurchasesFromGoogle()

        //Load ads only for non-premium accounts
        if (!isPremiumAccount()) {
            MobileAds.initialize(this, stash.droidID)
            mAdView = findViewById<AdView>(R.id.adView)
            val adRequest = AdRequest.Builder().build()
            mAdView.loadAd(adRequest)
        }

        // Fills the coin and level views and sets the categoryID that onProductPurchased later
        // saves coins under.
        showStats()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // handleActivityResult claims results that belong to a purchase flow; only results it does
        // not handle reach the superclass.
        if (!bp.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // Releases the billing connection and the three players created by prepSoundFX.
        bp.release()
        mpTap.release(); mpCorrect.release(); mpWrong.release()
        super.onDestroy()
    }

    /**
     * Every product except premium is consumed at once, so the same pack can be bought again, and
     * it is credited by ID: "coin750" adds 750 coins. An ID not in the list credits 0. A premium
     * purchase saves nothing here; its ownership is read later through bp.isPurchased.
     */
    override fun onProductPurchased(productId: String, details: TransactionDetails?) {
        if (productId != premiumProductID) {
            bp.consumePurchase(productId)
            // This local points shadows the field of the same name; the field is refreshed by the
            // showStats call after saving.
            var points = 0
            when (productId) {
                "coin350" -> points = 350
                "coin750" -> points = 750
                "coin2000" -> points = 2000
                "coin4500" -> points = 4500
                "coin10000" -> points = 10000
            }
            // Uses categoryID as last loaded by showStats.
            myDbHelper.savePurchasedPoints(categoryID, points)
            showStats()
            popupDialog("$points game coins were successfully added!")
        }
    }

    override fun onBillingError(errorCode: Int, error: Throwable?) {
    }

    override fun onBillingInitialized() {
    }

    override fun onPurchaseHistoryRestored() {
    }

    /**
     * Both onStart and onResume reload the stats, so coin and level changes made on other screens
     * appear when the user returns.
     */
    override fun onResume() {
        showDoneItems()
        showStats()
        super.onResume()
    }

    override fun onStart() {
        showStats()
        super.onStart()
    }

    /**
     * MediaPlayer.create prepares each clip once; playSound restarts these same players and
     * onDestroy releases them.
     */
    private fun prepSoundFX() {
        mpTap = MediaPlayer.create(this, R.raw.buttontap)
        mpCorrect = MediaPlayer.create(this, R.raw.correct)
        mpWrong = MediaPlayer.create(this, R.raw.wrong)
    }

    private fun playSound(type: String) {
        // The sound setting is read from the database on every call, so a toggle takes effect at
        // once. A type string other than the three listed plays nothing.
        if (myDbHelper.getSoundSetting()) {
            when (type) {
                "tap" -> mpTap.start() //menu clicks
                "wrong" -> mpWrong.start() //wrong answer
                "correct" -> mpCorrect.start() //correct answer
            }
        }
    }

    private fun turnOnOffSound() {
        if (myDbHelper.getSoundSetting()) {//If sound setting is ON, then display OFF because for toggle button
            findViewById<Button>(R.id.buttonSound).text = resources.getString(R.string.sound_off)
        } else {
            findViewById<Button>(R.id.buttonSound).text = resources.getString(R.string.sound_on)
        }
    }

    private fun getNewContent() {
        //Getting new content from FireBase
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, stash.storagePass)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // Each pass uses its own one-time listener, so they complete in any order.
                    // Picture-based writes finish even later, on coroutines.
                    processNewCategory()
                    processNewQuestion()
                    processNewClue()
                }
            }.addOnFailureListener { e ->
                Toast.makeText(this, "Failed to log in: ${e.message}", Toast.LENGTH_SHORT).show()
            }
    }

    /**
     * Returns the local bitmap, which starts as a blank 120x120 ARGB_8888 bitmap. The coroutine
     * launched below reassigns it when the Glide load completes, and load errors are ignored.
     */
    private fun getImageFromUrl(pictureUrl: String): Bitmap {
        var bitmap: Bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888)

        GlobalScope.launch() {
            try {
                bitmap = GlideApp.with(applicationContext).asBitmap().load(pictureUrl).fitCenter().into(120, 120).get()
            } catch (e: Exception) {
            }
        }

        return bitmap
    }

    private fun processNewCategory() {
        val ref = FirebaseDatabase.getInstance().getReference("Category")
        // addListenerForSingleValueEvent reads the node once and then detaches, so later server
        // changes do not trigger this pass again.
        ref.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                //get new data from fireBase
                val allCategory = ArrayList<fbCategory?>()
                for (item in snapshot.children) {
                    allCategory.add(item.getValue(fbCategory::class.java))//saving into array
                }

                //Insert/Update/Delete in local db
                for (item in allCategory) {
                    // A null entry or a null name makes this cast throw, which ends onDataChange
                    // without processing the remaining entries.
                    val categoryName = item?.name as String
                    // Names are looked up uppercased, and a result of 0 means "not stored
                    // locally". An "insert" for a name already stored is skipped, as is an
                    // "update" or "delete" for an unknown name.
                    val categoryID = myDbHelper.getCategoryIDByName(categoryName.toUpperCase())
                    val mode = item.mode

                    when (mode) {
                        "update" -> {
                            if (categoryID != 0)
                                // Glide's get() blocks until the picture is loaded, so it runs on
                                // a coroutine rather than in the listener. A failed load is
                                // swallowed and updateCategory is not called, leaving the local
                                // row as it was.
                                GlobalScope.launch() {
                                    try {
                                        val bitmap: Bitmap = GlideApp.with(applicationContext).asBitmap().load(item.pictureUrl).fitCenter().into(120, 120).get()
                                        myDbHelper.updateCategory(bitmap, item)
                                    } catch (e: Exception) {
                                    }
                                }
                        }
                        "insert" -> {
                            if (categoryID == 0)
                                // Insert calls the same updateCategory as update; the two cases
                                // differ only in whether the category must already exist.
                                GlobalScope.launch() {
                                    try {
                                        val bitmap: Bitmap = GlideApp.with(applicationContext).asBitmap().load(item.pictureUrl).fitCenter().into(120, 120).get()
                                        myDbHelper.updateCategory(bitmap, item)
                                    } catch (e: Exception) {
                                    }
                                }
                        }
                        "delete" -> {
                            if (categoryID != 0)
                                // Deletion needs no picture, so it runs directly inside the
                                // listener.
                                myDbHelper.deleteCategory(categoryID)
                        }
                    }
                }
            }

            override fun onCancelled(error: DatabaseError) {
                Toast.makeText(applicationContext,"Checking of new content aborted!",Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun processNewQuestion() {
        val ref = FirebaseDatabase.getInstance().getReference("Question")
        ref.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                //get new data from fireBase
                val allQuestion = ArrayList<Question?>()
                for (item in snapshot.children) {
                    allQuestion.add(item.getValue(Question::class.java))//saving into array
                }

                //Insert/Update/Delete in local db
                for (item in allQuestion) {
                    // A question is matched by its processed, uppercased answer together with its
                    // category, which is passed here as received, without uppercasing.
                    val answer = item?.answer as String
                    val category = item.category
                    val questionID = myDbHelper.getQuestionID(exprHelper.reProcess(answer.toUpperCase()), category)
                    val mode = item.mode

                    when (mode) {
                        "update" -> {
                            if (questionID != 0)
                                GlobalScope.launch() {
                                    try {
                                        // Question pictures are fitted into 420x297, while
                                        // category pictures use 120x120.
                                        val bitmap: Bitmap = GlideApp.with(applicationContext).asBitmap().load(item.pictureUrl).fitCenter().into(420, 297).get()
                                        myDbHelper.updateQuestion(bitmap, item)
                                    } catch (e: Exception) {
                                    }
                                }
                        }
                        "insert" -> {
                            // Written only when getQuestionID found no match (0); the picture
                            // download and the row write happen later, on the coroutine.
                            if (questionID == 0)
                                GlobalScope.launch() {
                                    try {
                                        val bitmap: Bitmap = GlideApp.with(applicationContext).asBitmap().load(item.pictureUrl).fitCenter().into(420, 297).get()
                                        myDbHelper.updateQuestion(bitmap, item)
                                    } catch (e: Exception) {
                                    }
                                }
                        }
                        "delete" -> {
                            if (questionID != 0)
                                myDbHelper.deleteQuestion(questionID)
                        }
                    }
                }
            }

            override fun onCancelled(error: DatabaseError) {
                Toast.makeText(applicationContext,"Checking of new content aborted!",Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun processNewClue() {
        val ref = FirebaseDatabase.getInstance().getReference("Clue")
        ref.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                //get new data from fireBase
                val allClue = ArrayList<fbClue?>()
                for (item in snapshot.children) {
                    allClue.add(item.getValue(fbClue::class.java))//saving into array
                }

                //Insert/Update/Delete in local db
                for (item in allClue) {
                    val answer = item?.answer as String
                    val category = item.category
                    // Uses the same lookup key as the question pass, except that the category is
                    // uppercased here.
                    val questionID = myDbHelper.getQuestionID(exprHelper.reProcess(answer.toUpperCase()), category.toUpperCase())
                    // The stored clue text is the existence test: insert writes only when it is
                    // empty, while update and delete act only when text already exists for that
                    // question.
                    val clue = myDbHelper.getClueText(questionID)
                    val mode = item.mode

                    when (mode) {
                        "update" -> {
                            if (clue.isNotEmpty())
                                // Clue changes carry no picture, so the update and delete calls
                                // run synchronously inside the listener.
                                myDbHelper.updateClue(item, questionID)
                        }
                        "insert" -> {
                            if (clue.isEmpty())
                                myDbHelper.updateClue(item, questionID)
                        }
                        "delete" -> {
                            if (clue.isNotEmpty())
                                myDbHelper.deleteClue(questionID)
                        }
                    }
                }
            }

            override fun onCancelled(error: DatabaseError) {
                Toast.makeText(applicationContext,"Checking of new content aborted!",Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Builds a random permutation by repeatedly moving a random remaining character onto the end
     * of shuffled. For "CAT", picking 1, then 0, then 0 gives "A", then "AC", then "ACT". An empty
     * word calls random(0..-1), which calls nextInt(0), and that throws IllegalArgumentException.
     */
    private fun shuffleWord(word: String): String {
        var original = word
        var shuffled = ""

        do {
            val randomLetterPos = random(0..original.length - 1)
            shuffled = shuffled + original[randomLetterPos]
            original = original.removeRange(randomLetterPos, randomLetterPos + 1)
        } while (original.isNotEmpty())

        return shuffled
    }

    private fun showStats() {
        val tvPoints = findViewById<TextView>(R.id.textViewRemarks)
        val tvLevel = findViewById<TextView>(R.id.textViewLevel)

        //load current stats
        categoryID = myDbHelper.getCurrentCategoryID()
        // getQuestion takes the categoryID loaded on the line above, so these two reads must stay
        // in this order.
        questionID = myDbHelper.getQuestion(categoryID)
        points = myDbHelper.getPoints()
        level = myDbHelper.getLevel()

        //show on screen
        tvPoints.text = points.toString()
        // The level number is formatted into the R.string.level resource.
        tvLevel.text = resources.getString(R.string.level, level)
    }

    private fun buyPoints() {
        playSound("tap")
        try {
            // Checks that the store supports one-time purchases before opening the dialog. Any
            // exception from the billing library is shown as a popup with its message instead of
            // propagating.
            if (bp.isOneTimePurchaseSupported)
                buyPointsDialog()
            else
                popupDialog("Sorry, purchase is not supported!")
        } catch (e: Exception) {
            popupDialog(e.message.toString())
        }
    }

    /**
     * Reports ownership of the premium product through bp.isPurchased. On any exception it shows
     * the message and answers false, so callers treat the account as non-premium.
     */
    private fun isPremiumAccount(): Boolean {
        var unlockPremium = false

        try {
            unlockPremium = bp.isPurchased(premiumProductID)
        } catch (e: Exception) {
            popupDialog(e.message.toString())
        }

        return unlockPremium
    }

    /**
     * Requests listing details for all six product IDs in one call. A product missing from the
     * result keeps the text set in the layout when buyPointsDialog fills the buttons.
     */
    private fun getProductDetails(): List<SkuDetails> {
        val productItems = ArrayList<String>()
        productItems.add("coin350")
        productItems.add("coin750")
        productItems.add("coin2000")
        productItems.add("coin4500")
        productItems.add("coin10000")
        productItems.add(premiumProductID)  //premium account
        return bp.getPurchaseListingDetails(productItems)
    }

    /**
     * Lists five coin packs plus the premium item. Each buy button starts a purchase and then
     * closes the dialog, and the result arrives later through onProductPurchased. Touches outside
     * the dialog do not close it.
     */
    private fun buyPointsDialog() {
        val myDialog = Dialog(this)
        myDialog.setContentView(R.layout.buycoins)
        myDialog.setTitle("Buy Coins")
        myDialog.setCanceledOnTouchOutside(false)

        val btnOK = myDialog.findViewById<ImageButton>(R.id.btnOk)
        btnOK.isEnabled = true
        btnOK.setOnClickListener {
            myDialog.cancel()
        }

        val btnAmount01 = myDialog.findViewById<Button>(R.id.buttonAmount01)
        btnAmount01.isEnabled = true
        btnAmount01.setOnClickListener {
            buyCoins("coin350")
            myDialog.cancel()
        }

        val btnAmount02 = myDialog.findViewById<Button>(R.id.buttonAmount02)
        btnAmount02.isEnabled = true
        btnAmount02.setOnClickListener {
            buyCoins("coin750")
            myDialog.cancel()
        }

        val btnAmount03 = myDialog.findViewById<Button>(R.id.buttonAmount03)
        btnAmount03.isEnabled = true
        btnAmount03.setOnClickListener {
            buyCoins("coin2000")
            myDialog.cancel()
        }

        val btnAmount04 = myDialog.findViewById<Button>(R.id.buttonAmount04)
        btnAmount04.isEnabled = true
        btnAmount04.setOnClickListener {
            buyCoins("coin4500")
            myDialog.cancel()
        }

        val btnAmount05 = myDialog.findViewById<Button>(R.id.buttonAmount05)
        btnAmount05.isEnabled = true
        btnAmount05.setOnClickListener {
            buyCoins("coin10000")
            myDialog.cancel()
        }

        val btnAmount06 = myDialog.findViewById<Button>(R.id.buttonAmount06)
        // The premium button is disabled once the premium product is owned, while the five coin
        // buttons above are enabled every time the dialog is built.
        btnAmount06.isEnabled = !bp.isPurchased(premiumProductID)
        btnAmount06.setOnClickListener {
            buyCoins(premiumProductID)
            myDialog.cancel()
        }

        //Dynamically set the price
        val productList = getProductDetails()
        for (item in productList) {
            when (item.productId) {
                "coin350" -> btnAmount01.text = resources.getString(R.string.amount, item.priceText)
                "coin750" -> btnAmount02.text = resources.getString(R.string.amount, item.priceText)
                "coin2000" -> btnAmount03.text = resources.getString(R.string.amount, item.priceText)
                "coin4500" -> btnAmount04.text = resources.getString(R.string.amount, item.priceText)
                "coin10000" -> btnAmount05.text = resources.getString(R.string.amount, item.priceText)
                premiumProductID -> btnAmount06.text = resources.getString(R.string.amount, item.priceText)
            }
        }

        myDialog.show()
    }

    /**
     * bp.purchase launches the store flow for the given product ID. The outcome comes back through
     * onActivityResult and then onProductPurchased, and any exception thrown here is shown in a
     * popup.
     */
    private fun buyCoins(item: String) {
        playSound("tap")
        try {
            bp.purchase(this, item)
        } catch (e: Exception) {
            popupDialog(e.message.toString())
        }
    }

    /**
     * Reinitializes the local data through initializeDB, then reloads the shown stats from it.
     */
    private fun resetDB() {
        myDbHelper.initializeDB()
        showStats()
    }

    /**
     * An IOException from createDataBase is rethrown as an Error, which stops onCreate.
     * openDataBase runs only after creation has succeeded.
     */
    private fun openDB() {
        try {
            myDbHelper.createDataBase()
        } catch (ioe: IOException) {
            throw Error("Unable to create database")
        }
        myDbHelper.openDataBase()
    }

    /**
     * Single-button message popup using the ostrich font asset. ScrollingMovementMethod lets a
     * message longer than the view be scrolled.
     */
    private fun popupDialog(message: String) {
        val myDialog = Dialog(this)
        myDialog.setContentView(R.layout.popupdialog)
        myDialog.setTitle("")
        myDialog.setCanceledOnTouchOutside(false)

        val font = Typeface.createFromAsset(assets, "fonts/ostrich.ttf")
        val tvMsg = myDialog.findViewById<TextView>(R.id.textViewMessage)
        tvMsg.typeface = font
        tvMsg.text = message
        tvMsg.movementMethod = ScrollingMovementMethod()

        val btnOK = myDialog.findViewById<ImageButton>(R.id.btnOk)
        btnOK.isEnabled = true
        btnOK.setOnClickListener {
            myDialog.cancel()
        }

        myDialog.show()
    }

    /**
     * Variant with a header, whose OK button runs myFunction before closing, so the callback runs
     * while the dialog is still showing.
     */
    private fun popupDialog(header: String, message: String, myFunction: () -> Unit) {
        val myDialog = Dialog(this)
        myDialog.setContentView(R.layout.popupdialog2)
        myDialog.setTitle("Popup Dialog")
        myDialog.setCanceledOnTouchOutside(false)

        //Initialize font and textview
        val font = Typeface.createFromAsset(assets, "fonts/ostrich.ttf")
        val tvHeader = myDialog.findViewById<TextView>(R.id.textViewHeader)
        val tvMsg = myDialog.findViewById<TextView>(R.id.textViewMessage)
        tvHeader.typeface = font
        tvHeader.text = header
        tvMsg.typeface = font
        tvMsg.text = message

        val btnOK = myDialog.findViewById<ImageButton>(R.id.btnOk)
        btnOK.isEnabled = true
        btnOK.setOnClickListener {
            myFunction()
            myDialog.cancel()
        }

        myDialog.show()
    }

    /**
     * Yes/No dialog: Yes runs yesFunction and then closes it, while No closes it without calling
     * anything.
     */
    private fun customDialog(message: String, yesFunction: () -> Unit) {
        val myDialog = Dialog(this)
        myDialog.setContentView(R.layout.customdialog)
        myDialog.setTitle("Custom Dialog")
        myDialog.setCanceledOnTouchOutside(false)

        //Initialize font and textview
        val font = Typeface.createFromAsset(assets, "fonts/ostrich.ttf")
        val tvMsg = myDialog.findViewById<TextView>(R.id.textViewMessage)

        tvMsg.movementMethod = ScrollingMovementMethod()
        tvMsg.typeface = font
        tvMsg.text = message

        val btnYes= myDialog.findViewById<ImageButton>(R.id.btnYes)
        btnYes.isEnabled = true
        btnYes.setOnClickListener {
            yesFunction()
            myDialog.cancel()
        }

        val btnNo= myDialog.findViewById<ImageButton>(R.id.btnNo)
        btnNo.isEnabled = true
        btnNo.setOnClickListener {
            myDialog.cancel()
        }

        myDialog.show()
    }

    /**
     * Returns an int from the inclusive range. nextInt(last+1-first) yields 0..last-first, and
     * first is then added: for 2..5, nextInt(4) gives 0..3, shifted to 2..5. A new Random is
     * created on every call.
     */
    private fun random(range: IntRange) : Int{
        return Random().nextInt(range.last+1-range.first) + range.first
    }

    private fun dummyAction() {
    }

    /**
     * Called from onResume, before showStats.
     */
    private fun showDoneItems() {
    }
}
