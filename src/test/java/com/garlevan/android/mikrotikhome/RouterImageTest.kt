/*
 * Tests the router image on Home when the board's name has no bundled entry. A ProductStub answers
 * the product lookup at a local URL and serves image files. The first login shows the default
 * vector image until the downloaded PNG is written to files/rbimages and shown as a bitmap. The
 * lookup URL is a static field on RouterActivity, so the test points it at the stub when built and
 * sets it back in close().
 */
package com.garlevan.android.mikrotikhome

import ProductStub
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.VectorDrawable
import android.widget.ImageView
import com.garlevan.android.mikrotikhome.RouterSession.Companion.atHome
import com.garlevan.android.mikrotikhome.RouterSession.Companion.waitFor
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The router image of a board with no bundled image: looked up in the product stand-in,
 * downloaded into files/rbimages, and taken from there on later logins.
 */
@RunWith(RobolectricTestRunner::class)
class RouterImageTest {
    private val session = RouterSession().start()
    private val router = session.router
    /**
     * Port 0 lets the stub take a free port, which the lookup URL then uses.
     */
    private val products = ProductStub(0, "stubs/product/products.txt", "stubs/product/images").start()
    /**
     * Saved here so close() can set the static URL back for later test classes.
     */
    private val lookupUrl = RouterActivity.PRODUCT_LOOKUP_URL

    init {
        RouterActivity.PRODUCT_LOOKUP_URL = "http://127.0.0.1:${products.getPort()}/parameters"
        // No entry of Routerboard's table matches it; products.txt has QX-900-R.
        router.settings["board"] = "QX-900"
    }

    @After
    fun close() {
        session.close()
        products.stop()
        // Restored after both stubs are stopped.
        RouterActivity.PRODUCT_LOOKUP_URL = lookupUrl
    }

    private fun home(): RouterActivity = session.logIn().also { act -> assertTrue(waitFor(15) { atHome(act) }) }

    private fun image(act: RouterActivity): Drawable? = act.findViewById<ImageView>(R.id.routerImage).drawable

    /**
     * Sorted file names, or an empty list when the folder does not exist yet.
     */
    private fun rbimages(act: RouterActivity) = File(act.filesDir, "rbimages").list()?.sorted() ?: listOf()

    @Test
    fun theDefaultImageGivesWayToTheDownloadedOne() {
        // With images held back, login reaches Home before any download, so the default vector
        // image shows first.
        products.holdImages = true
        val act = home()
        assertTrue(image(act) is VectorDrawable)
        products.holdImages = false
        assertTrue(waitFor(10) { image(act) is BitmapDrawable })
        assertEquals(listOf("QX-900-R.png"), rbimages(act))
        // The saved file must be the stub's blue.png byte for byte.
        assertArrayEquals(File("stubs/product/images/blue.png").readBytes(),
            File(act.filesDir, "rbimages/QX-900-R.png").readBytes())
    }

    @Test
    fun aLaterLoginTakesTheCachedImage() {
        val first = home()
        assertTrue(waitFor(10) { image(first) is BitmapDrawable })
        // Lookups still in flight from the first login land first: no new request for a second.
        var requests = -1
        var since = 0L
        waitFor(10) {
            if (products.requests.get() != requests) { requests = products.requests.get(); since = System.currentTimeMillis() }
            System.currentTimeMillis() - since > 1000
        }
        val again = home()
        assertTrue(image(again) is BitmapDrawable)
        // An unchanged count shows the second login took the image from files/rbimages without a
        // new lookup.
        assertEquals(requests, products.requests.get())
    }

    @Test
    fun withNoProductTheDefaultImageStays() {
        // A board that no product code matches, so nothing is downloaded.
        router.settings["board"] = "QX-404"
        val act = home()
        // The lookup's answer has been handled once a lookup with the display name is done.
        assertTrue(waitFor(10) { act.rbImageLoaded() })
        assertTrue(products.requests.get() > 0)
        assertTrue(image(act) is VectorDrawable)
        assertEquals(listOf<String>(), rbimages(act))
    }

    @Test
    fun aCodeWithTheBoardIdWinsElseACodeWithTheDisplayName() {
        // The display name that the lookup by name uses.
        router.objects("24,2")[0].put(0x2000002c, "Z5")
        products.products.clear()
        products.products.add(arrayOf("A-Z5", "Other", "red.png"))
        products.products.add(arrayOf("QZ-1-R", "Q", "blue.png"))
        router.settings["board"] = "QZ-1"
        val byId = home()
        // "QZ-1" is found in "QZ-1-R", so the board id wins over the "A-Z5" code.
        assertTrue(waitFor(10) { rbimages(byId) == listOf("QZ-1-R.png") })
        router.settings["board"] = "QZ-2"
        val byName = home()
        // "QZ-2" matches no code, so the display name "Z5" picks "A-Z5". The earlier download
        // stays in the folder.
        assertTrue(waitFor(10) { rbimages(byName) == listOf("A-Z5.png", "QZ-1-R.png") })
    }
}
