/*
 * Lists categories fetched from the server and returns the chosen one to the activity that started
 * it. onCreate sets up the views before it starts the request, because the progress helpers and
 * callbacks touch the lateinit views. While loading, the progress layout replaces the list. On
 * success the list is filled and the layout fades out. On failure the layout fades out and a toast
 * appears. Tapping a row finishes the activity with the category name as a result extra.
 */
package com.brarolia.swipegallery.ui

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import com.dorvevex.quizapp.api.DataRetriever
import com.brarolia.swipegallery.R
import com.brarolia.swipegallery.utils.KEY_CATEGORY_NAME
import com.brarolia.swipegallery.utils.ViewAnimation
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class CategoryActivity : AppCompatActivity(), CategoryAdapter.ItemClickListener {

    /**
     * Starts empty and is replaced by the server list. onItemClick indexes it by position, so the
     * adapter is filled from this same list.
     */
    private var mCategoriesFromWeb: List<String> = ArrayList()
    private lateinit var parent_view: View

    private lateinit var mAdapter: CategoryAdapter
    private lateinit var recyclerView: RecyclerView

    private lateinit var lyt_progress: LinearLayout


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category)
        parent_view = findViewById(R.id.parent_view)
        initToolbar()
        initViews()
        // Must follow initViews, since showProgressBar reads lyt_progress and recyclerView.
        getAndPopulateCategoriesFromWeb()
    }

    private fun initViews() {
        lyt_progress = findViewById(R.id.lyt_progress)
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.setHasFixedSize(true)
        recyclerView.isNestedScrollingEnabled = false
    }

    private fun initToolbar() {
        // Throws if the activity's theme provides no action bar.
        supportActionBar!!.setTitle(R.string.categories)
    }

    private fun getAndPopulateCategoriesFromWeb() {
        showProgressBar()
        // Retrofit on Android delivers these callbacks on the main thread, so they can update
        // views directly.
        DataRetriever(applicationContext).getCategories(object : Callback<List<String>> {
            override fun onResponse(call: Call<List<String>>, response: Response<List<String>>) {
                // An error status has no body, and is reported as a failure.
                val categories = response.body() ?: return onFailure(call, HttpException(response))
                mCategoriesFromWeb = categories.toList()
                // Runs before the progress layout is hidden, so the list shows up already filled.
                populateRecyclerViewWithAllCategories()
                hideProgressBar()
            }

            override fun onFailure(call: Call<List<String>>, t: Throwable) {
                hideProgressBar()
                Toast.makeText(this@CategoryActivity, getString(R.string.error_msg_unknown), Toast.LENGTH_LONG).show()
            }
        })
    }

    private fun hideProgressBar() {
        ViewAnimation.fadeOut(lyt_progress)
        recyclerView.visibility = View.VISIBLE
    }

    private fun showProgressBar() {
        lyt_progress.visibility = View.VISIBLE
        // Alpha is reset to fully opaque in case an earlier fadeOut lowered it.
        lyt_progress.alpha = 1f
        recyclerView.visibility = View.GONE
    }

    private fun populateRecyclerViewWithAllCategories() {
        // A fresh adapter is built on each successful load. The activity is both its context and
        // its click listener.
        mAdapter = CategoryAdapter(this@CategoryActivity, this@CategoryActivity)
        mAdapter.setCategories(mCategoriesFromWeb)
        recyclerView.adapter = mAdapter
    }

    /**
     * Example: position 2 returns the third name in mCategoriesFromWeb.
     */
    override fun onItemClick(view: View, position: Int) {
        val intent = Intent()
        intent.putExtra(KEY_CATEGORY_NAME, mCategoriesFromWeb[position])
        // The caller must check for result code 1, which is not RESULT_OK (-1), and then read the
        // KEY_CATEGORY_NAME extra.
        setResult(1, intent)
        finish()
    }
}
