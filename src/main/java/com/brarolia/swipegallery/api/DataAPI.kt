/*
 * Declares the Retrofit endpoints on one PHP script, each chosen by query parameters.
 * DataRetriever builds the implementation and enqueues every returned Call.
 */
package com.brarolia.swipegallery.api

import com.brarolia.swipegallery.model.Image
import com.brarolia.swipegallery.model.Like
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface DataAPI {

    /**
     * The catlist and bylikes flags are fixed in the path, so they are sent without a value.
     */
    @GET("api.php?catlist")
    fun getCategories(): Call<List<String>>

    @GET("api.php")
    fun getImages(@Query("page") page: Int): Call<List<Image>>

    @GET("api.php?bylikes")
    fun getLikedImages(@Query("page") page: Int): Call<List<Image>>

    @GET("api.php")
    fun getImagesByCategory(@Query("posts") category: String, @Query("page") page: Int): Call<List<Image>>

    @GET("api.php")
    fun addLike(@Query("like") like: Long): Call<Like>
}
