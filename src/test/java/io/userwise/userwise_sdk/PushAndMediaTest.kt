/*
 * The served content copies logo.png into contentDir and adds three broken media entries to the
 * media list: one without a file, one whose file does not exist, and one with an empty file.
 * Loaded records either a bitmap or a failure, and load starts a request and idles until one of
 * them arrives. mediaInfo does the same for getMediaInfo. The tests cover token registration and
 * rotation, the push viewed state, media info fields, bitmap caching under the SHA-256 of the URL,
 * and the error paths.
 */
package io.userwise.userwise_sdk

import android.graphics.Bitmap
import com.google.firebase.messaging.FirebaseMessaging
import io.userwise.userwise_sdk.internal.utils.HashUtils
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import stub.backend.StubBackend

/** Push tokens and media. */
class PushAndMediaTest : SdkTest() {
    private val logo = File("stubs/logo.png")

    override fun content(): JSONObject {
        // copyTo does not overwrite by default and throws if the target exists, so contentDir must
        // not already hold logo.png.
        logo.copyTo(File(contentDir, "logo.png"))
        // A zero-byte file for the empty-file entry.
        File(contentDir, "empty.png").writeBytes(ByteArray(0))
        val media = JSONObject(File("stubs/content.json").readText()).getJSONArray("media")
            .put(JSONObject("""{"id": "no-url", "name": "x.png", "content_type": "image/png"}"""))
            .put(JSONObject("""{"id": "missing-file", "name": "x.png", "content_type": "image/png", "file": "gone.png"}"""))
            .put(JSONObject("""{"id": "empty-file", "name": "x.png", "content_type": "image/png", "file": "empty.png"}"""))
        return JSONObject().put("api_keys", JSONArray().put(apiKey)).put("media", media)
    }

    private class Loaded : MediaRawDataHandler {
        var bitmap: Bitmap? = null
        var failed = false
        override fun onSuccess(data: Bitmap) { bitmap = data }
        override fun onError() { failed = true }
    }

    private fun load(start: (MediaRawDataHandler) -> Unit): Loaded =
        Loaded().also { loaded -> start(loaded); idleUntil("the media") { loaded.bitmap != null || loaded.failed } }

    private fun mediaInfo(id: String): MediaInfo? {
        var done = false
        var info: MediaInfo? = null
        UserWise.getMediaInfo(id, object : MediaInfoHandler {
            override fun onSuccess(mediaInfo: MediaInfo) { info = mediaInfo; done = true }
            override fun onError() { done = true }
        })
        idleUntil("the media info") { done }
        return info
    }

    @Test
    fun tokensAreRegisteredAndPushStateIsSent() {
        startSession()
        // The SDK should register this token first.
        val token = FirebaseMessaging.getInstance().token.result
        idleUntil("the Firebase token") { backendUser().deviceTokens == listOf(token) }

        Robolectric.buildService(UserWiseFirebaseMessagingService::class.java).create().get().onNewToken("rotated-token")
        // The list keeps order, so the rotated token is added after the first one rather than
        // replacing it.
        idleUntil("the new token") { backendUser().deviceTokens == listOf(token, "rotated-token") }

        UserWise.pushNotifications.setPushNotificationAsViewed("push-7")
        idleUntil("the push state") { backendUser().pushNotificationStates["push-7"] == "viewed" }
    }

    @Test
    fun mediaInfoAndBitmapsAreLoadedAndCachedUnderTheUrlsHash() {
        startSession()
        val info = mediaInfo("media-logo")!!
        assertEquals("media-logo", info.mediaId)
        assertEquals("image/png", info.contentType)
        assertEquals("http://staging.vendor.example/media_files/logo.png", info.url)
        assertEquals(listOf(MediaVariant("small", 4, 8, "logo.png")), info.variants)

        assertNotNull(load { UserWise.loadBitmapFromMediaId("media-logo", handler = it) }.bitmap)
        // The app files entry named by the SHA-256 of the URL holds exactly the logo's bytes.
        val cached = activity.getFileStreamPath(HashUtils.sha256(info.url))
        assertArrayEquals(logo.readBytes(), cached.readBytes())

        StubBackend.failing.add("/media_files/")
        // With downloads failing, loading by media id still returns a bitmap, while the same URL
        // through loadBitmapFromURL with true reports failure.
        assertNotNull(load { UserWise.loadBitmapFromMediaId("media-logo", handler = it) }.bitmap)
        assertTrue(load { UserWise.loadBitmapFromURL(info.url, true, it) }.failed)
        StubBackend.failing.clear()

        val moved = mediaInfo("media-moved")!!.url
        assertNotNull(load { UserWise.loadBitmapFromURL(moved, true, it) }.bitmap)
        // The moved URL's bitmap loads, yet no file exists under that URL's hash.
        assertFalse(activity.getFileStreamPath(HashUtils.sha256(moved)).exists())
    }

    @Test
    fun mediaErrorsReachOnError() {
        startSession()
        // An unknown id and an entry without a URL both give no info.
        assertEquals(null, mediaInfo("unknown"))
        assertEquals(null, mediaInfo("no-url"))
        for (id in listOf("unknown", "no-url", "missing-file", "empty-file")) {
            // The id is passed as the assertion message, so a failure names the case.
            assertTrue(id, load { UserWise.loadBitmapFromMediaId(id, handler = it) }.failed)
        }
    }
}
