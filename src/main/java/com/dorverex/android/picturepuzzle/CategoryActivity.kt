/*
 * Lists puzzle categories from the database and routes a tap to the puzzle screen or the
 * items-done screen. The intent extra "source" chooses the mode: "CategoryButton" lists all
 * categories, and any other value lists only categories with progress. onCreate opens the database
 * and starts billing before the premium check, because that check reads the billing processor. The
 * list is rebuilt from the database in onCreate and again in each onResume. The chosen category is
 * written to the database rather than passed in the intent.
 */
package com.dorverex.android.picturepuzzle

import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.database.SQLException
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.method.ScrollingMovementMethod
import android.widget.ImageButton
import android.widget.TextView
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import java.io.IOException

class CategoryActivity : AppCompatActivity(), BillingProcessor.IBillingHandler {

    private lateinit var categoryList:ArrayList<Category>
    private lateinit var recyclerView: RecyclerView
    /**
     * Built when the activity object is created, before onCreate. openDB in onCreate opens it, and
     * onDestroy closes it.
     */
    private var myDbHelper = DatabaseHelper(this)
    /**
     * Set once in onCreate and read later by initRecyclerView and categoryItemClicked to pick the
     * mode.
     */
    private var source = ""

    private lateinit var mAdView:AdView
    private lateinit var bp:BillingProcessor

    private val stash = Stash()
    private val premiumProductID = "premium"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_category)

        //source is the button pressed from the main menu
        source = intent.getStringExtra("source")!!

        // Any other source value leaves the default title in place.
        when (source){
            "CategoryButton" -> {
                supportActionBar?.title = "Available Categories"
            }
            "CompletedButton" -> {
                supportActionBar?.title = "Categories with Progress"
            }
        }

        // open or create database
        openDB()

        // The billing processor must exist before isPremiumAccount runs below, since that check
        // reads bp.
        bp = BillingProcessor.newBillingProcessor(this,stash.bpKey,this)
        bp.initialize()
        bp.loadOwnedPurchasesFromGoogle()

        //google ads tracker
        if (!isPremiumAccount()) {
            // mAdView is only assigned on this branch, so for premium accounts the lateinit field
            // stays unset.
            MobileAds.initialize(this, stash.droidID)
            mAdView = findViewById(R.id.adView)
            val adRequest = AdRequest.Builder().build()
            mAdView.loadAd(adRequest)
        }
        //initiate recycler view
        initRecyclerView()
    }

    /**
     * Rebuilding here makes the list show points that changed in the puzzle screen once the user
     * comes back.
     */
    override fun onResume() {
        initRecyclerView()
        super.onResume()
    }

    override fun onDestroy() {
        myDbHelper.close()
        super.onDestroy()
    }

    override fun onBillingInitialized() {

    }

    override fun onProductPurchased(productId: String, details: TransactionDetails?) {
    }


    override fun onPurchaseHistoryRestored() {
    }

    override fun onBillingError(errorCode: Int, error: Throwable?) {}

    /**
     * Any exception from the billing check is shown to the user in a dialog, and the method then
     * returns false. In that case the account is treated as non-premium and ads load.
     */
    private fun isPremiumAccount():Boolean {
        try {
            return bp.isPurchased(premiumProductID)
        } catch (e:Exception){
            popupDialog(e.message.toString())
        }
        return false
    }


    /***************************************************************
     * intialize recycler view and display list of items
     ***************************************************************/
    private fun initRecyclerView(){
        // true selects categories with progress only.
        categoryList = myDbHelper.getAllCategories(source == "CompletedButton")
        recyclerView = findViewById(R.id.RecyclerViewCategory)
        // initRecyclerView runs on every resume, and this guard stops a second divider from being
        // stacked on the same view.
        if (recyclerView.itemDecorationCount == 0) recyclerView.addItemDecoration(DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL))
        recyclerView.layoutManager = LinearLayoutManager(this)
        // A new adapter is built around the freshly loaded list, so rows always match the current
        // database state.
        recyclerView.adapter = CategoryAdapter(categoryList,
                clickListener = { category: Category -> categoryItemClicked(category) })
    }


    /**
     * In the category list, a category with points of 100 shows an OK dialog and opens the puzzle
     * after OK is pressed. For example, 60 points opens the puzzle at once. In the progress list,
     * a category with zero done items asks for confirmation first, and any other category opens
     * its done items.
     */
    private fun categoryItemClicked(categoryItem: Category) {
        if (source == "CategoryButton") {
            if (categoryItem.points == 100) {
                popupDialog("Category Completed", "Unfinished category will be shown instead.") {
                    callPuzzleActivity(categoryItem)
                }
            } else {
                callPuzzleActivity(categoryItem)
            }
        } else {
            //if category has not been played in progress
                if (myDbHelper.getCategoryDoneCount(categoryItem.categoryID) == 0) {
                    customDialog("You haven't played this category yet. Play this instead?") {
                    //calls puzzle activity if yes is selected
                    callPuzzleActivity(categoryItem)
                }
            } else { //show items done on category selection
                // The category id travels as the "categoryID" extra, and this is the only data the
                // intent carries.
                val itemsDoneActivity = Intent(this, ItemsDoneActivity::class.java)
                //items done for the chosen category
                itemsDoneActivity.putExtra("categoryID", categoryItem.categoryID)
                startActivity(itemsDoneActivity)
            }
        }
    }

    /***********************************************************************
     * call puzzle activity on selection of a category
     ***********************************************************************/
    private fun callPuzzleActivity(categoryItem: Category) {
        //update current category on database
        myDbHelper.updateCurrentCategory(categoryItem.categoryID)
        // The intent has no extras, so the puzzle screen must rely on the current category just
        // saved to the database.
        val puzzleActivity = Intent(this, PuzzleActivity::class.java)
        startActivity(puzzleActivity)
    }

    /**
     * The OK button runs the given action before the dialog closes. A touch outside cannot dismiss
     * the dialog, so the action only runs through OK.
     */
    private fun popupDialog( header:String, message:String, myFunction: () -> Unit ) {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.popupdialog2)
        dialog.setTitle("Popup Dialog")
        dialog.setCanceledOnTouchOutside(false)
        val typeface = Typeface.createFromAsset(this.assets,"fonts/ostrich.ttf")
        val tvHeader = dialog.findViewById<TextView>(R.id.textViewHeader)
        val tv = dialog.findViewById<TextView>(R.id.textViewMessage)
        tvHeader.typeface = typeface
        tvHeader.text = header
        tv.typeface = typeface
        tv.text = message
        val button = dialog.findViewById<ImageButton>(R.id.btnOk)
        button.isEnabled = true
        button.setOnClickListener {
            myFunction()
            dialog.cancel()
        }
        dialog.show()
    }

    /**
     * This variant has no callback and just closes on OK. It is used to report billing-check
     * failures.
     */
    private fun popupDialog(message:String){
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.popupdialog)
        dialog.setTitle("")
        dialog.setCanceledOnTouchOutside(false)
        val typeface = Typeface.createFromAsset(this.assets,"fonts/ostrich.ttf")
        val tv = dialog.findViewById<TextView>(R.id.textViewMessage)
        tv.typeface = typeface
        tv.text = message
        val button = dialog.findViewById<ImageButton>(R.id.btnOk)
        button.isEnabled = true
        button.setOnClickListener {
            dialog.cancel()
        }
        dialog.show()
    }

    /**
     * Yes runs the action and then closes the dialog, while No only closes it. Neither button can
     * be skipped by tapping outside the dialog.
     */
    private fun customDialog (message:String, yesFunction: () -> Unit){
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.customdialog)
        dialog.setTitle("Custom Dialog")
        dialog.setCanceledOnTouchOutside(false)
        val typeface = Typeface.createFromAsset(this.assets, "fonts/ostrich.ttf")
        val tv = dialog.findViewById<TextView>(R.id.textViewMessage)
        // Scrolling lets a message longer than the text view still be read at the enlarged 28
        // size.
        tv.movementMethod = ScrollingMovementMethod()
        tv.typeface = typeface
        tv.textSize = 28F
        tv.text = message
        val buttonYes = dialog.findViewById<ImageButton>(R.id.btnYes)
        buttonYes.isEnabled = true
        buttonYes.setOnClickListener{
            yesFunction()
            dialog.cancel()
        }
        val buttonNo = dialog.findViewById<ImageButton>(R.id.btnNo)
        buttonNo.isEnabled = true
        buttonNo.setOnClickListener{
            dialog.cancel()
        }
        dialog.show()
    }
    /***********************************************************************
     * creates the database if needed, then opens it
     ***********************************************************************/
    private fun openDB(){
        // Creation must run before opening, so the open step always has a database to work on.
        try {
            myDbHelper.createDataBase()
        }
        catch (ioe: IOException) {
            // The IOException is turned into an Error, which handlers catching Exception do not
            // intercept.
            throw Error("Unable to create database")
        }
        try {
            myDbHelper.openDataBase()
        }
        catch(sqle: SQLException) {
            // The SQLException is rethrown unchanged, so a failed open ends onCreate.
            throw sqle
        }
    }
}
