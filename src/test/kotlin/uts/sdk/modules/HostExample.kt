/*
 * Drives the keyboard, Downloads-saving and content-URI modules once each through their ...ByJs
 * calls, as the host would, and prints the results rather than asserting them. The Activity goes
 * to UTSAndroid first because every later call reaches the window or content resolver through it.
 * The Downloads entry saved midway is the URI resolved at the end, so the steps only work in this
 * order.
 */
package uts.sdk.modules

import android.app.Activity
import android.content.ContentUris
import android.graphics.Insets
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.WindowInsets
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import java.io.File
import kotlinx.coroutines.runBlocking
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

// An example, not a test: it plays the host with a plain Activity, calls each module as the host
// does and prints what each gives back. Run it alone: mvn -B test -Dtest=HostExample
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "440dpi")
class HostExample {
	@Test
	fun callEachModule() {
		val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
		// The modules find the Activity only through UTSAndroid.activity, so this must come before
		// any module call.
		UTSAndroid.activity = activity

		setSoftInputModeByJs(1)
		// Runs whatever the call left queued on the main looper, so the mode printed next reflects
		// code 1.
		shadowOf(Looper.getMainLooper()).idle()
		println("soft-input mode: 0x${Integer.toHexString(activity.window.attributes.softInputMode)} (adjustResize is 0x10)")

		onKeyboardHeightChangeByJs(object : UTSCallback() {
			override fun invoke(vararg args: Any?) = println("keyboard height: ${args[0]} dp")
		})
		val ime = WindowInsets.Type.ime()
		val insets = WindowInsets.Builder().setInsets(ime, Insets.of(0, 0, 0, 825)).setVisible(ime, true).build()
		println("dispatching an 825 px keyboard at density ${activity.resources.displayMetrics.density}")
		// At 440dpi the density is 2.75, so the callback registered above should print 825 / 2.75
		// = 300 dp.
		activity.findViewById<View>(android.R.id.content).dispatchApplyWindowInsets(insets)
		stopKeyboardHeightListenerByJs()

		val file = File(activity.filesDir, "hello.txt").apply { writeText("hello from the host") }
		// Passing null for the name keeps the source file's own name, hello.txt, for the Downloads
		// entry.
		println(runBlocking { saveFileToPublicDownloadsByJs(file.path, null).await() })
		val downloads = MediaStore.Downloads.EXTERNAL_CONTENT_URI
		val columns = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE)
		val uri = activity.contentResolver.query(downloads, columns, null, null, null)!!.use {
			// Takes the last row as the entry just saved; its _ID appended to the Downloads URI
			// gives the content URI.
			it.moveToLast()
			val uri = ContentUris.withAppendedId(downloads, it.getLong(0))
			val text = activity.contentResolver.openInputStream(uri)!!.use { input -> input.readBytes().decodeToString() }
			println("Downloads entry $uri: name ${it.getString(1)}, type ${it.getString(2)}, bytes \"$text\"")
			uri
		}

		// The module copies the entry's bytes into the cache, so the path printed next points at
		// that copy.
		val path = runBlocking { getContentUriRealFilePathByJs(uri.toString()).await() }
		println("cached copy: $path, bytes \"${File(path).readText()}\"")
	}
}
