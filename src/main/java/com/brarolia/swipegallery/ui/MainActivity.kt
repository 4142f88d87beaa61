/*
 * Runs the main swipe screen. It fetches a page of images from one of three sources (the general
 * feed, liked images or a chosen category), hands the page to a card stack, and can swipe the
 * cards on a timer. The action bar title records which source is showing, and the Load More button
 * reads it back to ask that same source for the next currentPage. Swiping past the last card swaps
 * the action buttons for Load More and, when show_admob_ads is set, a square banner. Interstitial
 * ads are requested on Load More and every few swipes. The settings and category screens report
 * back through onActivityResult, which either reapplies the swipe settings or loads the chosen
 * category.
 */
package com.brarolia.swipegallery.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.NavigationView
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.dorvevex.quizapp.api.DataRetriever
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.brarolia.swipegallery.R
import com.brarolia.swipegallery.model.Image
import com.brarolia.swipegallery.model.Like
import com.brarolia.swipegallery.utils.AppUtils
import com.brarolia.swipegallery.utils.CATEGORY_REQUEST_CODE
import com.brarolia.swipegallery.utils.CommunicateUtils
import com.brarolia.swipegallery.utils.KEY_CATEGORY_NAME
import com.brarolia.swipegallery.utils.NetworkUtils
import com.brarolia.swipegallery.utils.SETTINGS_REQUEST_CODE
import com.brarolia.swipegallery.utils.SpUtils
import com.yuyakaido.android.cardstackview.CardStackLayoutManager
import com.yuyakaido.android.cardstackview.CardStackListener
import com.yuyakaido.android.cardstackview.CardStackView
import com.yuyakaido.android.cardstackview.Direction
import com.yuyakaido.android.cardstackview.RewindAnimationSetting
import com.yuyakaido.android.cardstackview.StackFrom
import com.yuyakaido.android.cardstackview.SwipeAnimationSetting
import com.yuyakaido.android.cardstackview.SwipeableMethod

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.net.SocketTimeoutException

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Tag of this screen's error logs.
 */
private val tag = "MainActivity"

/**
 * The activity is itself the listener for drawer items, card-stack events and category clicks from
 * the card adapter, so all of these callbacks arrive in this class.
 */
@Suppress("DEPRECATION")
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener, CardStackListener, CardStackAdapter.ItemClickListener {

    /**
     * Assigned only when an automatic swipe mode is active. This is why the other places that
     * cancel it either check isInitialized or wrap the call in a try, since reading it before
     * assignment throws.
     */
    private lateinit var autoSwipeRunnable: Runnable
    private lateinit var buttonContainer: RelativeLayout
    /**
     * Set only when a category is picked. Load More uses it when the title matches neither the app
     * name nor the liked-images string.
     */
    private lateinit var currentCategory: String

    /**
     * The three ad fields are assigned only when show_admob_ads is true, and every method that
     * uses them checks that flag first.
     */
    private lateinit var mInterstitialAdView: InterstitialAd
    private lateinit var mSmallBannerAdView: AdView
    private lateinit var mSquareBannerAdView: AdView

    /**
     * These lazy lookups run on first use, which has to come after setContentView in onCreate.
     */
    private val cardStackView by lazy { findViewById<CardStackView>(R.id.card_stack_view) }
    private val btnLoadMore by lazy { findViewById<Button>(R.id.btn_load_more) }
    private val btnLike by lazy { findViewById<FloatingActionButton>(R.id.like_button) }
    private val btnShareImage by lazy { findViewById<FloatingActionButton>(R.id.share_button) }
    private val btnRewind by lazy { findViewById<FloatingActionButton>(R.id.rewind_button) }

    /**
     * Built with this activity as the CardStackListener, so swipes, rewinds and card visibility
     * changes call back into the on-card methods below.
     */
    internal val manager by lazy { CardStackLayoutManager(this, this) }
    internal val adapter by lazy { CardStackAdapter() }
    /**
     * A 1-based page number. It is reset to 1 whenever the source changes and is incremented only
     * by Load More.
     */
    private var currentPage = 1
    /**
     * SpUtils reads the preferences on every access, so swipe settings changed elsewhere take
     * effect at the next read.
     */
    private val spUtils by lazy { SpUtils(application) }
    /**
     * Created with the activity on the main thread, so the posted auto-swipe runnables run on the
     * UI thread.
     */
    private var autoSwipeHandler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        setupNavigation()
        // The card stack gets its manager and adapter before the first load, so
        // setImagesForAdapter has an attached view to refresh.
        setupCardStackView()
        setupButtons()
        loadAndShowBannerAd()
        loadImagesFromWeb()

        // This only creates the interstitial. Loading happens later, in Load More or in the swipe
        // counter.
        setupInterstitialAd()
    }

    /**
     * Called from onAdLoaded listeners. It shows the ad only if it has finished loading and ads
     * are enabled.
     */
    private fun showInterstitialAd() {
        if (resources.getBoolean(R.bool.show_admob_ads)) {

            if (mInterstitialAdView.isLoaded) {
                mInterstitialAdView.show()
            }
        }
    }

    /**
     * Creates the interstitial and sets its unit id without starting a load.
     */
    private fun setupInterstitialAd() {
        if (resources.getBoolean(R.bool.show_admob_ads)) {
            mInterstitialAdView = InterstitialAd(this)
            mInterstitialAdView.adUnitId = getString(R.string.admob_interstitial_adunit)
        }
    }

    /**
     * With ads on, this initializes the SDK and loads only the small banner; the square banner is
     * loaded later, in onCardSwiped, when the stack runs out. With ads off, the button row is
     * pinned to the bottom of its parent instead.
     */
    private fun loadAndShowBannerAd() {
        if (resources.getBoolean(R.bool.show_admob_ads)) {
            MobileAds.initialize(this, getString(R.string.admob_app_id))
            mSmallBannerAdView = findViewById(R.id.smallBannerAdView)
            mSquareBannerAdView = findViewById(R.id.squareBannerAdView)
            val adRequest = AdRequest.Builder().build()
            mSmallBannerAdView.loadAd(adRequest)
        } else {
            buttonContainer = findViewById(R.id.button_container)
            (buttonContainer.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        }
    }


    /**
     * Requests currentPage of the general feed, then hides the error view and shows the progress
     * bar. Both callbacks hide the bar again. A non-empty page replaces the cards, restarts auto
     * swipe, restores the browsing buttons and sets the title. An empty page only shows a toast
     * and leaves the current cards. A null body changes nothing beyond hiding the bar.
     */
    private fun loadImagesFromWeb() {
        val retriever = DataRetriever(applicationContext)
        val callback = object : Callback<List<Image>> {
            override fun onFailure(call: Call<List<Image>>, t: Throwable) {
                Log.e(tag, getString(R.string.msg_api_error), t)
                showErrorView(t)
                hideProgressBar()
            }

            override fun onResponse(call: Call<List<Image>>, response: Response<List<Image>>) {
                hideProgressBar()
                if (response.isSuccessful) {
                    val images = response.body()
                    images?.let {
                        if (images.size != 0) {
                            setImagesForAdapter(images)
                            setAutoSwipeForStackView()
                            hideLoadMoreAndBannerAd()
                            // The title doubles as state: Load More compares it with app_name to
                            // choose this source again.
                            supportActionBar!!.title = resources.getString(R.string.app_name)
                        } else {
                            Toast.makeText(this@MainActivity, getString(R.string.no_more_data), Toast.LENGTH_LONG).show()
                        }
                    }
                } else {
                    // A non-success HTTP status has no throwable, so the message can only tell
                    // "offline" from "unknown".
                    showErrorView()
                }
            }
        }
        retriever.getImages(currentPage, callback)

        hideErrorView()
        showProgressBar()
    }

    /**
     * Follows the same flow as loadImagesFromWeb, but uses the liked-images request. It sets the
     * liked_images title, which Load More matches to stay on this source.
     */
    private fun loadLikedImagesFromWeb() {
        val retriever = DataRetriever(applicationContext)
        val callback = object : Callback<List<Image>> {
            override fun onFailure(call: Call<List<Image>>, t: Throwable) {
                Log.e(tag, getString(R.string.msg_api_error), t)
                showErrorView(t)
                hideProgressBar()
            }

            override fun onResponse(call: Call<List<Image>>, response: Response<List<Image>>) {
                hideProgressBar()
                if (response.isSuccessful) {
                    val images = response.body()
                    images?.let {
                        if (images.size != 0) {
                            setImagesForAdapter(images)
                            setAutoSwipeForStackView()
                            hideLoadMoreAndBannerAd()
                            supportActionBar!!.title = getString(R.string.liked_images)
                        } else {
                            Toast.makeText(this@MainActivity, getString(R.string.no_more_data), Toast.LENGTH_LONG).show()
                        }
                    }
                } else {
                    showErrorView()
                }
            }
        }
        retriever.getLikedImages(currentPage, callback)
        hideErrorView()
        showProgressBar()
    }


    /**
     * Follows the same flow for one category. The title is the category with underscores as
     * spaces, for example "tree_frog" becomes "tree frog". That title matches neither string Load
     * More checks, so Load More falls through to currentCategory.
     */
    private fun loadImagesFromWebBasedOnCategory(category: String) {
        val retriever = DataRetriever(applicationContext)
        val callback = object : Callback<List<Image>> {
            override fun onFailure(call: Call<List<Image>>, t: Throwable) {
                Log.e(tag, getString(R.string.msg_api_error), t)
                showErrorView(t)
                hideProgressBar()
            }

            override fun onResponse(call: Call<List<Image>>, response: Response<List<Image>>) {
                hideProgressBar()
                if (response.isSuccessful) {
                    val images = response.body()
                    images?.let {
                        if (images.size != 0) {
                            setImagesForAdapter(images)
                            setAutoSwipeForStackView()
                            hideLoadMoreAndBannerAd()
                            supportActionBar!!.title = category.replace("_", " ")
                        } else {
                            Toast.makeText(this@MainActivity, getString(R.string.no_more_data), Toast.LENGTH_LONG).show()
                        }
                    }
                } else {
                    showErrorView()
                }
            }
        }
        retriever.getImagesByCategory(category, currentPage, callback)
        hideErrorView()
        showProgressBar()
    }

    /**
     * With more than one image, the list is sorted by id ascending in place through a MutableList
     * cast, so the response's list itself is reordered (ids 7, 3, 5 become 3, 5, 7). It then
     * replaces the adapter's list, re-sets the click listener and refreshes every card.
     */
    private fun setImagesForAdapter(images: List<Image>) {
        if (images.size > 1)
            (images as MutableList<Image>).sortBy { it.id }
        adapter.images = images
        adapter.setItemClickListener(this)
        adapter.notifyDataSetChanged()
    }

    /**
     * Acts only in the two automatic swipe modes. It schedules a single right swipe after
     * getSwipeDuration milliseconds; a stored "3000", for example, waits three seconds.
     * onCardSwiped calls it again after each swipe, which chains the timer card by card. A
     * non-numeric stored duration throws NumberFormatException at toLong.
     */
    private fun setAutoSwipeForStackView() {
        val swipeMethod = spUtils.getSwipeMethod
        if (swipeMethod == resources.getString(R.string.swipe_method_auto_manual_value) || swipeMethod == resources.getString(R.string.swipe_method_auto_value)) {
            // A new Runnable replaces the field on every call, so the pending one is cancelled
            // first, or it would go on swiping beside the new one.
            if (::autoSwipeRunnable.isInitialized) autoSwipeHandler.removeCallbacks(autoSwipeRunnable)
            autoSwipeRunnable = Runnable {
                val setting = SwipeAnimationSetting.Builder()
                        .setDirection(Direction.Right)
                        .setDuration(200)
                        .setInterpolator(AccelerateInterpolator())
                        .build()
                // The setting is applied just before each programmatic swipe, so timed swipes go
                // right in 200 ms whatever setting a manual gesture used.
                manager.setSwipeAnimationSetting(setting)
                cardStackView.swipe()
            }
            autoSwipeHandler.postDelayed(autoSwipeRunnable, spUtils.getSwipeDuration.toLong())
        }
    }

    /**
     * Puts the screen back into its browsing state: Load More is hidden and share and like are
     * shown. Rewind is shown in every mode except manual. The square banner is hidden when ads are
     * on.
     */
    private fun hideLoadMoreAndBannerAd() {
        btnLoadMore.visibility = View.GONE
        btnShareImage.show()
        btnLike.show()
        if (spUtils.getSwipeMethod != resources.getString(R.string.swipe_method_manual_value))
            btnRewind.show()
        else
            btnRewind.hide()
        if (resources.getBoolean(R.bool.show_admob_ads)) {
            mSquareBannerAdView.visibility = View.GONE
        }
    }

    internal fun hideProgressBar() {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
    }

    private fun showProgressBar() {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
    }

    /**
     * The message is written only when the error layout goes from hidden to visible, so a second
     * error while it is already showing keeps the first text.
     */
    private fun showErrorView(throwable: Throwable) {
        if (findViewById<RelativeLayout>(R.id.errorLayout).visibility == View.GONE) {
            findViewById<RelativeLayout>(R.id.errorLayout).visibility = View.VISIBLE
            findViewById<TextView>(R.id.txtError).text = fetchErrorMessage(throwable)
        }
        if (resources.getBoolean(R.bool.show_admob_ads)) {
            mSquareBannerAdView.visibility = View.GONE
        }
    }

    /**
     * Having no connection takes precedence over a timeout. A SocketTimeoutException raised while
     * offline yields the no-internet message, and any other throwable yields the unknown message.
     */
    private fun fetchErrorMessage(throwable: Throwable): String {
        var errorMsg = resources.getString(R.string.error_msg_unknown)
        if (!NetworkUtils.isNetworkConnected(applicationContext)) {
            errorMsg = resources.getString(R.string.error_msg_no_internet)
        } else if (throwable is SocketTimeoutException) {
            errorMsg = resources.getString(R.string.error_msg_timeout)
        }
        return errorMsg
    }

    /**
     * Used for unsuccessful responses. Since there is no throwable, only the offline and unknown
     * messages are possible.
     */
    private fun showErrorView() {
        if (findViewById<RelativeLayout>(R.id.errorLayout).visibility == View.GONE) {
            findViewById<RelativeLayout>(R.id.errorLayout).visibility = View.VISIBLE
            findViewById<TextView>(R.id.txtError).text = fetchErrorMessage()
        }
        if (resources.getBoolean(R.bool.show_admob_ads)) {
            mSquareBannerAdView.visibility = View.GONE
        }
    }

    private fun fetchErrorMessage(): String {
        var errorMsg = resources.getString(R.string.error_msg_unknown)
        if (!NetworkUtils.isNetworkConnected(applicationContext)) {
            errorMsg = resources.getString(R.string.error_msg_no_internet)
        }
        return errorMsg
    }

    private fun hideErrorView() {
        if (findViewById<RelativeLayout>(R.id.errorLayout).visibility == View.VISIBLE) {
            findViewById<RelativeLayout>(R.id.errorLayout).visibility = View.GONE
        }
    }

    private fun setupButtons() {
        // Brings back the last swiped card from the bottom. It also restores the browsing buttons,
        // which undoes the end-of-stack state that onCardSwiped sets when the last card goes.
        btnRewind.setOnClickListener {
            val setting = RewindAnimationSetting.Builder()
                    .setDirection(Direction.Bottom)
                    .setDuration(200)
                    .setInterpolator(DecelerateInterpolator())
                    .build()
            manager.setRewindAnimationSetting(setting)
            cardStackView.rewind()
            hideLoadMoreAndBannerAd()
        }

        // Sends a like for the card on top. The toast appears only when the body's like field
        // equals the success string. A failure is only logged.
        btnLike.setOnClickListener {
            val retriever = DataRetriever(applicationContext)
            val callback = object : Callback<Like> {
                override fun onFailure(call: Call<Like>, t: Throwable) {
                    Log.e(tag, getString(R.string.msg_api_error), t)
                }

                override fun onResponse(call: Call<Like>, response: Response<Like>) {
                    hideProgressBar()
                    if (response.isSuccessful) {
                        val likeResponse = response.body()
                        if (likeResponse != null && likeResponse.like == getString(R.string.success)) {
                            Toast.makeText(this@MainActivity, getString(R.string.msg_added_to_likes), Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
            // topPosition indexes adapter.images. It equals the list size once the last card is
            // swiped, but onCardSwiped hides this button at that point.
            retriever.addLike(adapter.images[manager.topPosition].id, callback)
        }

        // Retry requests the general feed at the unchanged currentPage, whichever source failed.
        val btnRetry = findViewById<View>(R.id.btnRetry)
        btnRetry.setOnClickListener {
            loadImagesFromWeb()
        }
        // Moves to the next page of the current source: it increments currentPage, requests an
        // interstitial, and cancels any pending auto swipe, since the page load schedules a new
        // one.
        btnLoadMore.setOnClickListener {
            currentPage++

            loadAndShowInterstitialAd()

            try {
                autoSwipeHandler.removeCallbacks(autoSwipeRunnable)
            } catch (exec: Exception) {

            }
            // The source is chosen from the title: app_name means the general feed, liked_images
            // means liked images, and any other title (a category title) means currentCategory.
            if (supportActionBar!!.title == resources.getString(R.string.app_name)) {
                loadImagesFromWeb()
            } else if (supportActionBar!!.title == resources.getString(R.string.liked_images)) {
                loadLikedImagesFromWeb()
            } else {
                loadImagesFromWebBasedOnCategory(currentCategory)
            }
        }
        // Sharing needs both storage permissions. Otherwise they are requested, and
        // onRequestPermissionsResult shares once they are granted.
        btnShareImage.setOnClickListener {
            if (checkPermission()) {
                shareImage()
            } else {
                requestPermission()
            }
        }
    }

    /**
     * On a background thread, this downloads the top card's image, re-encodes it as JPEG at
     * quality 100 and writes it to temp.jpeg at the external storage root, replacing any earlier
     * file. Back on the UI thread, it shares that file through a FileProvider content URI with
     * read access granted to the receiving app.
     */
    private fun shareImage() {
        // The URL is read on the calling thread, before the background block starts, so the card
        // that was on top when share was pressed is the one sent.
        val imageUrl = adapter.images[manager.topPosition].url
        doAsync {
            try {
                // The image path is relative, so the home_api string is prepended.
                val url = URL(resources.getString(R.string.home_api) + imageUrl)
                val image = BitmapFactory.decodeStream(url.openConnection().getInputStream())
                val bos = ByteArrayOutputStream()
                image.compress(Bitmap.CompressFormat.JPEG, 100, bos)
                val path = Environment.getExternalStorageDirectory().absolutePath
                val f = File(path, "temp.jpeg")
                if (f.exists())
                    f.delete()
                f.createNewFile()
                val fo = FileOutputStream(f)
                fo.write(bos.toByteArray())
            } catch (e: IOException) {
                e.printStackTrace()
            }
            uiThread {
                val share = Intent(Intent.ACTION_SEND)
                val path = Environment.getExternalStorageDirectory().absolutePath
                val f = File(path, "temp.jpeg")
                // The authority is the package name plus ".fileprovider"; FileProvider resolves it
                // only if a provider with that authority is declared for this app.
                val bmpUri = FileProvider.getUriForFile(this@MainActivity.applicationContext,
                        applicationContext.packageName + ".fileprovider", f)
                share.type = "image/*"
                share.putExtra(Intent.EXTRA_STREAM, bmpUri)
                share.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.image_from) + " " + resources.getString(R.string.app_name) + " App")
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                startActivity(share)
            }
        }
    }

    /**
     * This has the same value as CATEGORY_REQUEST_CODE, but permission results and activity
     * results arrive in different callbacks, so the two never meet.
     */
    private val PERMISSION_REQUEST_CODE = 1

    /**
     * Asks for read and write storage together under PERMISSION_REQUEST_CODE. The answer comes
     * back in onRequestPermissionsResult.
     */
    private fun requestPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE), PERMISSION_REQUEST_CODE)
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE), PERMISSION_REQUEST_CODE)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The cache is deleted only when delete_cache_on_app_exit is set.
        if (resources.getBoolean(R.bool.delete_cache_on_app_exit))
            AppUtils.deleteCache(applicationContext)
    }

    /**
     * Returns true only if both read and write storage are granted.
     */
    private fun checkPermission(): Boolean {
        val readResult = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
        val writeResult = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return readResult == PackageManager.PERMISSION_GRANTED && writeResult == PackageManager.PERMISSION_GRANTED
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            PERMISSION_REQUEST_CODE -> {
                // grantResults[0] belongs to the read permission, the first entry in the array
                // that requestPermission sends.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    shareImage()
                } else {
                    Log.e(tag, "Permission Denied")
                }
            }
        }
    }

    /**
     * Configures the stack: three visible cards, each lower card offset by 8 and scaled by 0.95, a
     * swipe threshold of 0.3, a tilt of up to 20 degrees, and horizontal swipe directions. The
     * swipeable method comes from the preferences, and a stored value matching none of the three
     * leaves the manager's current method unchanged. Because it runs again after settings return,
     * it re-sets the same manager and adapter.
     */
    private fun setupCardStackView() {
        manager.setStackFrom(StackFrom.None)
        manager.setVisibleCount(3)
        manager.setTranslationInterval(8.0f)
        manager.setScaleInterval(0.95f)
        manager.setSwipeThreshold(0.3f)
        manager.setMaxDegree(20.0f)
        manager.setDirections(Direction.HORIZONTAL)
        manager.setCanScrollHorizontal(true)
        manager.setCanScrollVertical(true)

        val swipeMethod = spUtils.getSwipeMethod
        if (swipeMethod == resources.getString(R.string.swipe_method_auto_manual_value)) {
            manager.setSwipeableMethod(SwipeableMethod.AutomaticAndManual)
        } else if (swipeMethod == resources.getString(R.string.swipe_method_auto_value)) {
            manager.setSwipeableMethod(SwipeableMethod.Automatic)
        } else if (swipeMethod == resources.getString(R.string.swipe_method_manual_value)) {
            manager.setSwipeableMethod(SwipeableMethod.Manual)
        }

        cardStackView.layoutManager = manager
        cardStackView.adapter = adapter
        // With change animations off, notifyDataSetChanged redraws the cards without change
        // animations.
        cardStackView.itemAnimator.apply {
            if (this is DefaultItemAnimator) {
                supportsChangeAnimations = false
            }
        }
    }

    private fun setupNavigation() {
        // The toggle ties the drawer to the toolbar's navigation icon, and syncState makes the
        // icon match the drawer's current open or closed state.
        val toggle = ActionBarDrawerToggle(this, findViewById<DrawerLayout>(R.id.drawer_layout), findViewById<Toolbar>(R.id.toolbar), R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        toggle.syncState()
        findViewById<NavigationView>(R.id.sideNavigationDrawer).setNavigationItemSelectedListener(this)
    }

    /**
     * With the drawer closed, back moves the task to the background instead of finishing, so the
     * activity and its loaded cards remain.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        } else {
            moveTaskToBack(true)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_categories -> {
                openCategoryActivity()
                true
            }
            // Switching to liked images starts again from page 1.
            R.id.action_most_liked -> {
                currentPage = 1
                loadLikedImagesFromWeb()
                true
            }
            R.id.action_home -> {
                reload()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun openCategoryActivity() {
        val intent = Intent(this, CategoryActivity::class.java)
        // CATEGORY_REQUEST_CODE is matched in onActivityResult to read KEY_CATEGORY_NAME.
        startActivityForResult(intent, CATEGORY_REQUEST_CODE)
    }

    private fun openSettingsActivity() {
        val intent = Intent(this, SettingsActivity::class.java)
        // SETTINGS_REQUEST_CODE is matched in onActivityResult to reapply swipe settings.
        startActivityForResult(intent, SETTINGS_REQUEST_CODE)
    }

    /**
     * Both branches ignore resultCode. The category branch needs a non-null Intent. The settings
     * branch reapplies the swipe method, restarts the auto-swipe timer (cancelling the old one)
     * and restores the browsing buttons whenever settings return.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The category picker. Without data, for example after back, nothing reloads.
        if (requestCode == CATEGORY_REQUEST_CODE) {
            data?.let {
                val category = data.getStringExtra(KEY_CATEGORY_NAME)
                currentPage = 1
                currentCategory = category
                loadImagesFromWebBasedOnCategory(category)
            }
        }
        if (requestCode == SETTINGS_REQUEST_CODE) {
            setupCardStackView()
            setAutoSwipeForStackView()
            hideLoadMoreAndBannerAd()
        }
    }

    /**
     * The drawer is closed after any item, including ids matched by no branch, and the selection
     * is always reported as handled.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_home -> {
                reload()
            }
            R.id.nav_about_us -> {
                val url = resources.getString(R.string.about_us_url)
                CommunicateUtils.openWebUrl(this, url)
            }
            R.id.nav_privacy_policy -> {
                val url = resources.getString(R.string.privacy_policy_url)
                CommunicateUtils.openWebUrl(this, url)
            }
            R.id.nav_settings -> {
                openSettingsActivity()
            }
            R.id.nav_share -> {
                CommunicateUtils.shareApplication(applicationContext)
            }
            R.id.nav_rate -> {
                CommunicateUtils.rateApplication(applicationContext)
            }
        }

        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Returns to page 1 of the general feed.
     */
    private fun reload() {
        currentPage = 1
        loadImagesFromWeb()
    }

    override fun onCardDragging(direction: Direction, ratio: Float) {
        Log.d("CardStackView", "onCardDragging: d = ${direction.name}, r = $ratio")
    }

    /**
     * topPosition equal to itemCount means the last card is gone; with 10 images, the tenth swipe
     * leaves topPosition at 10. That shows Load More, hides the action buttons and, with ads on,
     * loads the square banner. Any other swipe schedules the next timed swipe. The interstitial
     * counter is checked on every swipe.
     */
    override fun onCardSwiped(direction: Direction) {
        Log.d("CardStackView", "onCardSwiped: p = ${manager.topPosition}, d = $direction")
        if (manager.topPosition == adapter.itemCount) {
            btnLoadMore.visibility = View.VISIBLE
            btnShareImage.hide()
            btnLike.hide()
            btnRewind.hide()
            if (resources.getBoolean(R.bool.show_admob_ads)) {
                mSquareBannerAdView.visibility = View.VISIBLE
                val adRequest = AdRequest.Builder().build()
                mSquareBannerAdView.loadAd(adRequest)
            }
        } else {
            setAutoSwipeForStackView()
        }
        checkAndShowInterstitialAds()
    }

    override fun onCardRewound() {
        Log.d("CardStackView", "onCardRewound: ${manager.topPosition}")
    }

    override fun onCardCanceled() {
        Log.d("CardStackView", "onCardCanceled: ${manager.topPosition}")
    }

    /**
     * The card layout has to contain item_name, since the text is read unconditionally for the
     * log.
     */
    override fun onCardAppeared(view: View, position: Int) {
        val textView = view.findViewById<TextView>(R.id.item_name)
        Log.d("CardStackView", "onCardAppeared: ($position) ${textView.text}")
    }

    override fun onCardDisappeared(view: View, position: Int) {
        val textView = view.findViewById<TextView>(R.id.item_name)
        Log.d("CardStackView", "onCardDisappeared: ($position) ${textView.text}")
    }

    /**
     * Requires both ad flags. When topPosition is a multiple of no_of_swiped_images_to_show_ad, it
     * calls loadAd no_of_ads_to_show times and shows the ad once it loads. With a counter of 5,
     * this happens at positions 5, 10 and 15. Non-numeric resources, or a counter of 0 that fails
     * at %, throw exceptions that the catch swallows.
     */
    private fun checkAndShowInterstitialAds() {
        if (resources.getBoolean(R.bool.show_admob_ads) && resources.getBoolean(R.bool.full_screen_ads_on_bundle_of_images_swipe)) {
            try {
                val counterForFullScreenAds = resources.getString(R.string.no_of_swiped_images_to_show_ad).toInt()
                val noOfAdsToShow = resources.getString(R.string.no_of_ads_to_show).toInt()
                val adRequest = AdRequest.Builder().build()
                val topPosition = manager.topPosition
                if (topPosition % counterForFullScreenAds == 0) {
                    for (index in 0 until noOfAdsToShow)
                        mInterstitialAdView.loadAd(adRequest)
                    mInterstitialAdView.adListener = object : AdListener() {
                        override fun onAdLoaded() {
                            showInterstitialAd()
                        }
                    }
                }
            } catch (exc: Exception) {

            }
        }
    }

    /**
     * Used by Load More. It makes one load request and shows the ad when it finishes loading.
     */
    private fun loadAndShowInterstitialAd() {
        if (resources.getBoolean(R.bool.show_admob_ads)) {
            val adRequest = AdRequest.Builder().build()
            mInterstitialAdView.loadAd(adRequest)
            mInterstitialAdView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    showInterstitialAd()
                }
            }
        }
    }

    /**
     * Called by the card adapter with a category string. It cancels any pending auto swipe and
     * then loads page 1 of that category.
     */
    override fun onItemClick(category: String) {
        try {
            autoSwipeHandler.removeCallbacks(autoSwipeRunnable)
        } catch (exec: Exception) {

        }
        currentPage = 1
        currentCategory = category
        loadImagesFromWebBasedOnCategory(category)
    }
}
