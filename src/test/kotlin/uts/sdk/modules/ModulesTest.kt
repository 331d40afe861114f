/*
 * Checks each module's ...ByJs entry point against a Robolectric Activity at 440dpi (density
 * 2.75), asserting soft-input modes, keyboard heights in dp, Downloads entries and cache copies.
 * The Activity is handed to UTSAndroid before each test, and after each test the keyboard listener
 * is stopped and the Activity cleared, because the module keeps its registration across calls. The
 * helpers turn each Deferred into a value or a rejection message, and savedEntry reads a Downloads
 * row back by name so the save and lookup tests can share it.
 */
package uts.sdk.modules

import android.app.Activity
import android.content.ContentUris
import android.graphics.Insets
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager.LayoutParams
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import java.io.File
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import uts.sdk.modules.utsKeyboardManager.onKeyboardHeightChangeByJs
import uts.sdk.modules.utsKeyboardManager.setSoftInputModeByJs
import uts.sdk.modules.utsKeyboardManager.stopKeyboardHeightListenerByJs
import uts.sdk.modules.utsNativeSaver.saveFileToPublicDownloadsByJs
import uts.sdk.modules.zFileUtils.getContentUriRealFilePathByJs

// The host's part: a plain Activity handed to the runtime, and the ...ByJs calls as the host makes them.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "440dpi")
class ModulesTest {
	private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
	private val bytes = "downloaded bytes".toByteArray()

	/**
	 * Stores each height as a Double, so the dp values compare the same whether the module passes
	 * an Int or a Double.
	 */
	private class Recorder : UTSCallback() {
		val heights = mutableListOf<Double>()

		override fun invoke(vararg args: Any?) {
			heights += (args[0] as Number).toDouble()
		}
	}

	@Before
	fun handOverActivity() {
		UTSAndroid.activity = activity
	}

	@After
	fun stopListening() {
		// Without this, a registration would carry into the next test, and since only the first
		// registered callback is reported to, later registrations there would get nothing.
		stopKeyboardHeightListenerByJs()
		UTSAndroid.activity = null
	}

	private fun softInputModeAfter(code: Number): Int {
		setSoftInputModeByJs(code)
		// Runs what the call queued on the main looper so the mode read next reflects it.
		shadowOf(Looper.getMainLooper()).idle()
		return activity.window.attributes.softInputMode
	}

	private fun dispatchIme(px: Int, visible: Boolean) {
		val insets = WindowInsets.Builder().setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, px))
			.setVisible(WindowInsets.Type.ime(), visible).build()
		activity.findViewById<View>(android.R.id.content).dispatchApplyWindowInsets(insets)
	}

	private fun source(name: String) = File(activity.filesDir, name).apply { writeBytes(bytes) }

	private fun await(call: suspend () -> Deferred<String>) = runBlocking { call().await() }

	/**
	 * Null when the call resolves; on a rejection, await rethrows and the rejection reason arrives
	 * as the exception message.
	 */
	private fun rejection(call: suspend () -> Deferred<String>) = runCatching { await(call) }.exceptionOrNull()?.message

	/** The saved Downloads entry of that name, after checking its MIME type and bytes. */
	private fun savedEntry(name: String, mimeType: String): Uri {
		val downloads = MediaStore.Downloads.EXTERNAL_CONTENT_URI
		val columns = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.MIME_TYPE)
		// Uses the first row with that display name; moveToFirst is false when nothing was saved
		// under it.
		activity.contentResolver.query(downloads, columns, "${MediaStore.MediaColumns.DISPLAY_NAME}=?", arrayOf(name), null)!!.use {
			assertEquals(true, it.moveToFirst())
			assertEquals(mimeType, it.getString(1))
			val uri = ContentUris.withAppendedId(downloads, it.getLong(0))
			assertArrayEquals(bytes, activity.contentResolver.openInputStream(uri)!!.use { input -> input.readBytes() })
			return uri
		}
	}

	@Test
	fun setSoftInputModeByJsAppliesKnownCodesOnly() {
		assertEquals(LayoutParams.SOFT_INPUT_ADJUST_RESIZE, softInputModeAfter(1))
		assertEquals(LayoutParams.SOFT_INPUT_ADJUST_PAN, softInputModeAfter(2))
		assertEquals(LayoutParams.SOFT_INPUT_ADJUST_NOTHING, softInputModeAfter(3))
		// Code 7 is not one of 1 to 3, so the mode stays at the ADJUST_NOTHING set by the line
		// before.
		assertEquals(LayoutParams.SOFT_INPUT_ADJUST_NOTHING, softInputModeAfter(7))
	}

	@Test
	fun onKeyboardHeightChangeByJsReportsDpToTheFirstCallback() {
		val first = Recorder()
		val second = Recorder()
		onKeyboardHeightChangeByJs(first)
		onKeyboardHeightChangeByJs(second)
		// 825 px at density 2.75 is 300 dp; the hidden keyboard reports 0 dp, and only the first
		// registered callback hears either.
		dispatchIme(825, true)
		dispatchIme(825, false)
		assertEquals(listOf(300.0, 0.0), first.heights)
		assertEquals(listOf<Double>(), second.heights)
	}

	@Test
	fun stopKeyboardHeightListenerByJsEndsReportsUntilANewRegistration() {
		val stopped = Recorder()
		onKeyboardHeightChangeByJs(stopped)
		stopKeyboardHeightListenerByJs()
		dispatchIme(825, true)
		assertEquals(listOf<Double>(), stopped.heights)

		val again = Recorder()
		onKeyboardHeightChangeByJs(again)
		// 550 px / 2.75 = 200 dp, reported to the callback registered after the stop.
		dispatchIme(550, true)
		assertEquals(listOf(200.0), again.heights)
	}

	@Test
	fun saveFileToPublicDownloadsByJsWritesTheFileIntoDownloads() {
		val report = source("report.bin")
		// The upper-case extension in "a.PDF" still maps to application/pdf, and the promise
		// resolves with a message naming the file.
		assertEquals("文件 'a.PDF' 已保存到下载目录", await { saveFileToPublicDownloadsByJs(report.path, "a.PDF") })
		savedEntry("a.PDF", "application/pdf")
		// With no name, the source's own name is used, and .bin falls back to
		// application/octet-stream.
		await { saveFileToPublicDownloadsByJs(report.path, null) }
		savedEntry("report.bin", "application/octet-stream")

		val missing = File(activity.filesDir, "missing.txt").path
		assertEquals("源文件不存在: $missing", rejection { saveFileToPublicDownloadsByJs(missing, null) })
	}

	@Test
	fun getContentUriRealFilePathByJsCopiesIntoTheCache() {
		await { saveFileToPublicDownloadsByJs(source("photo.txt").path, null) }
		val uri = savedEntry("photo.txt", "text/plain")
		val path = await { getContentUriRealFilePathByJs(uri.toString()) }
		// The copy takes the entry's display name and sits directly in cacheDir.
		assertEquals(File(activity.cacheDir, "photo.txt").absolutePath, path)
		assertArrayEquals(bytes, File(path).readBytes())

		// A Downloads id with no row rejects; the test checks only that some message exists.
		assertNotNull(rejection { getContentUriRealFilePathByJs("content://media/external/downloads/987654") })
	}

	@Test
	fun withoutAnActivityNothingChangesAndTheSaverRejects() {
		val before = activity.window.attributes.softInputMode
		UTSAndroid.activity = null
		// With no Activity, code 3 leaves the earlier mode untouched, and the saver rejects with a
		// fixed message.
		assertEquals(before, softInputModeAfter(3))
		assertEquals("获取 Android 应用上下文失败", rejection { saveFileToPublicDownloadsByJs(source("x.txt").path, null) })
	}
}
