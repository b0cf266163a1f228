/*
 * Lists the items done for one category and opens the picture screen for a tapped item. onCreate
 * locks portrait, reads the category ID from the intent, opens the database, then fills the list;
 * onResume refills it, so returning from PictureActivity reloads rows from the database. One
 * helper serves every load and is closed in onDestroy. A tap travels from the adapter callback to
 * callPictureActivity, which sends the item's fields as extras.
 */
package com.dorverex.android.picturepuzzle

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import java.io.IOException

class ItemsDoneActivity : AppCompatActivity() {

    /**
     * Stays 0 when the launching intent has no "categoryID" extra.
     */
    private var sourceCatID = 0
    private val exprHelper = EvaluateExpr()
    private lateinit var itemsDoneList: ArrayList<ItemsDone>
    private lateinit var recyclerView: RecyclerView
    private var myDbHelper: DatabaseHelper = DatabaseHelper(this@ItemsDoneActivity)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //Set Orientation to Portrait
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_items_done)
        supportActionBar?.title = "List of Items Done"

        //Get CategoryID from the Intent
        sourceCatID = intent.getIntExtra("categoryID", 0)
        // Must run before initRecyclerView, which queries through the same helper.
        openDB()
        initRecyclerView()
    }


    override fun onResume() {
        initRecyclerView()
        super.onResume()
    }

    override fun onDestroy() {
        myDbHelper.close()
        super.onDestroy()
    }


    private fun initRecyclerView() {
        itemsDoneList = myDbHelper.getAllItemsDone(sourceCatID)

        recyclerView = findViewById(R.id.RecyclerViewItemsDone)
        val dividerItemDecoration = DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL)
        // initRecyclerView runs on every resume; this guard stops a divider being added each time.
        if (recyclerView.itemDecorationCount == 0) recyclerView.addItemDecoration(dividerItemDecoration)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.hasFixedSize()
        recyclerView.adapter = ItemsDoneAdapter(itemsDoneList) {
            itemsDoneClicked(it)
        }
    }


    private fun itemsDoneClicked(itemsDone: ItemsDone) {
        callPictureActivity(itemsDone)
    }


    private fun callPictureActivity(itemsDone: ItemsDone) {
        val intent = Intent(this, PictureActivity::class.java)

        intent.putExtra("questionID", itemsDone.questionID)
        intent.putExtra("category", itemsDone.categoryDescription)
        // The answer is upper-cased before rotation, so letters arrive as capitals: "abc" becomes
        // "ABC", then "NOP".
        intent.putExtra("answer", exprHelper.reProcess(itemsDone.answer.toUpperCase()))
        intent.putExtra("remarks", itemsDone.remarks)

        startActivity(intent)
    }


    // Open Database
    private fun openDB() {

        try {
            myDbHelper.createDataBase()
        } catch (ioe: IOException) {
            // An IOException is rethrown as an Error, ending the app instead of showing an empty
            // list.
            throw Error("Unable to create database")
        }

        myDbHelper.openDataBase()

    }

}
