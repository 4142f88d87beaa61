/*
 * Wraps a Retrofit implementation of DataAPI that uses the home_api base URL and Gson parsing.
 * Each public method creates a call and enqueues it, so it returns at once and the result or error
 * reaches the given callback later. Every instance builds its own Retrofit, so creating one per
 * request, as CategoryActivity does, repeats that setup.
 */
package com.dorvevex.quizapp.api

import android.content.Context
import com.brarolia.swipegallery.R
import com.brarolia.swipegallery.api.DataAPI
import com.brarolia.swipegallery.model.Image
import com.brarolia.swipegallery.model.Like
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class DataRetriever(private val context: Context) {

    /**
     * Assigned once in init and shared by every request method.
     */
    private val service: DataAPI

    init {
        // Retrofit requires the base URL to end with a slash, or baseUrl throws. Paths such as
        // api.php resolve against it.
        val builder = Retrofit.Builder()
                .baseUrl(context.getString(R.string.home_api))
                .addConverterFactory(GsonConverterFactory.create())

        val retrofit = builder.build()
        service = retrofit.create(DataAPI::class.java)
    }

    fun getImages(page: Int, callback: Callback<List<Image>>) {
        val call = service.getImages(page)
        // enqueue runs the request off the calling thread. Server error statuses still arrive in
        // onResponse, while network and parse errors go to onFailure.
        call.enqueue(callback)
    }

    fun getLikedImages(page: Int, callback: Callback<List<Image>>) {
        val call = service.getLikedImages(page)
        call.enqueue(callback)
    }

    fun getCategories(callback: Callback<List<String>>) {
        val call = service.getCategories()
        call.enqueue(callback)
    }

    fun getImagesByCategory(category: String, page: Int, callback: Callback<List<Image>>) {
        val call = service.getImagesByCategory(category, page)
        call.enqueue(callback)
    }

    fun addLike(like: Long, callback: Callback<Like>) {
        val call = service.addLike(like)
        call.enqueue(callback)
    }
}
