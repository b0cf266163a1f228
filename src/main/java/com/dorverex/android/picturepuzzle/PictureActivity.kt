/*
 * Shows a single solved question: the category, answer and remarks passed in the starting Intent,
 * plus the picture that DatabaseHelper returns for the question id. onCreate follows a fixed
 * order: it binds the text, starts the BillingProcessor and loads owned purchases, decides from
 * the premium check whether to load a banner ad, opens the database, and only then reads the image
 * and hands it to Glide. The database helper is held for the activity's whole life and closed in
 * onDestroy. The billing callbacks are left empty, since the premium status is read once during
 * onCreate.
 */
package com.dorverex.android.picturepuzzle

import android.app.Dialog
import android.content.pm.ActivityInfo
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.method.ScrollingMovementMethod
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import java.io.IOException

class PictureActivity : AppCompatActivity(), BillingProcessor.IBillingHandler {
    /**
     * Built when the activity instance is created, before onCreate, so it is ready to use once
     * openDB has created and opened the database.
     */
    private var myDbHelper = DatabaseHelper(this) // for SQLite manipulation
    private val stash = Stash()
    private lateinit var bp: BillingProcessor
    private val premiumProductID = "premium"
    private lateinit var mAdView: AdView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_picture)
        supportActionBar?.hide()

        // Falls back to 0 when the Intent carries no questionID extra, and that 0 is then passed
        // to getImage.
        val questionID = intent.getIntExtra("questionID", 0)
        val category = intent.getStringExtra("category")
        val answer = intent.getStringExtra("answer")
        val remarks = intent.getStringExtra("remarks")

        findViewById<TextView>(R.id.textViewCategory).text = category
        findViewById<TextView>(R.id.textViewAnswer).text = answer
        findViewById<TextView>(R.id.textViewRemarks).text = remarks
        findViewById<TextView>(R.id.textViewRemarks).movementMethod = ScrollingMovementMethod()

        // Initialize the In app billing process
        val iapKey: String = stash.bpKey
        // The activity acts as its own billing handler; initialize and
        // loadOwnedPurchasesFromGoogle must run before isPremiumAccount queries the purchase state
        // below.
        bp = BillingProcessor.newBillingProcessor(this, iapKey, this as BillingProcessor.IBillingHandler)
        bp.initialize()
        bp.loadOwnedPurchasesFromGoogle()

        // ___________________________________________________ ADVERTISEMENT _____________________________________________________
        if (!isPremiumAccount()) {
            MobileAds.initialize(this, stash.droidID) // Admob
            mAdView = findViewById(R.id.adView)
            val adRequest = AdRequest.Builder().build()
            mAdView.loadAd(adRequest)
        }

        // SQLite Database manipulation
        openDB()

        // get the bitmap image based on the questionID
        val bitmap = myDbHelper.getImage(questionID)

        // Image viewer
        GlideApp.with(this)
            .load(bitmap)
            .fitCenter()
            .transition(DrawableTransitionOptions.withCrossFade(1000))
            .into(findViewById<ImageView>(R.id.imageViewAnswer))

    }

    /**
     * Closes the database before the superclass teardown, matching the openDB call in onCreate.
     */
    override fun onDestroy() {
        myDbHelper.close()
        super.onDestroy()
    }

    /**
     * Required by IBillingHandler; the billing events below are not acted on in this screen.
     */
    override fun onBillingInitialized() { }

    override fun onProductPurchased(productId: String, details: TransactionDetails?) { }

    override fun onPurchaseHistoryRestored() { }

    override fun onBillingError(errorCode: Int, error: Throwable?) { }

    // check if user is a premium user (has subscribed to premium service)
    private fun isPremiumAccount() : Boolean {
        // Asks the BillingProcessor whether the premium product is owned; any exception shows its
        // message in a popup and counts as not premium, so the ad is still loaded.
        return try {
            bp.isPurchased(premiumProductID)
        } catch (e: Exception) {
            val message = e.message.toString()
            popupDialog(message)
            false
        }
    }

    // create custom pop up dialog when needed
    private fun popupDialog(message: String) {
        // custom dialog
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.popupdialog)
        dialog.setTitle("")

        // With outside touches ignored, the OK button is the way to close the popup.
        dialog.setCanceledOnTouchOutside(false)

        // Loads the font from the app's assets each time a popup is built.
        val typeface = Typeface.createFromAsset(assets, "fonts/ostrich.ttf")
        val textViewMessage = dialog.findViewById<TextView>(R.id.textViewMessage)
        textViewMessage.typeface = typeface
        textViewMessage.text = message
        textViewMessage.movementMethod = ScrollingMovementMethod()

        val dialogButton = dialog.findViewById<ImageButton>(R.id.btnOk)
        dialogButton.isEnabled = true
        dialogButton.setOnClickListener { dialog.cancel() }

        // now that the dialog is set up, show it.
        dialog.show()
    }

    // this function is the database communicator
    private fun openDB() {
        //Create a database
        try {
            // createDataBase comes before openDataBase; an IOException here is turned into an
            // Error, which is not caught and ends the activity.
            myDbHelper.createDataBase() // initialize
        } catch (ioe: IOException) {
            throw Error("Unable to create database")
        }
        myDbHelper.openDataBase() // open the database
    }
}
