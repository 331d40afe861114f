/*
 * Turns a content URI into a plain file path by copying its bytes into the app's cache directory.
 * The steps run in order: open an input stream, query the provider for a display name, create the
 * destination, then copy in 4 KB chunks. The file name defaults to the current time in
 * milliseconds when no usable name is found. Errors before the copy close the input stream and are
 * rethrown from the promise body, while copy errors reject the promise.
 */
package uts.sdk.modules.zFileUtils

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.provider.OpenableColumns
import io.dcloud.uts.Date
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.toDeferred
import io.dcloud.uts.toString
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Deferred

/**
 * 解析 content:// URI 并将文件的副本缓存到应用内部沙盒中。
 * @param uriString 来源文件的 URI 字符串
 */
fun getContentUriRealFilePath(uriString: String): UTSPromise<String> {
	return UTSPromise<String> { resolve, reject ->
		val context = UTSAndroid.getAppContext()
		if (context == null) {
			reject("获取 Android 应用上下文失败")
			return@UTSPromise
		}
		val contentUri = Uri.parse(uriString)
		if (contentUri == null) {
			reject("无效的 URI 字符串，无法解析")
			return@UTSPromise
		}
		val contentResolver: ContentResolver = context.getContentResolver()
		val inputStream = contentResolver.openInputStream(contentUri)
		if (inputStream == null) {
			reject("无法从 URI 打开文件输入流")
			return@UTSPromise
		}

		// 默认以当前时间戳作为文件名
		var fileName: String = "${Date.now().toString(10)}"
		// 尝试从 URI 获取原始文件名
		val cursor: Cursor? = try {
			contentResolver.query(contentUri, null, null, null, null)
		} catch (e: Exception) {
			// The input stream is already open, so it is closed when the name query fails.
			inputStream.close()
			throw e
		}
		// Only the first row's DISPLAY_NAME is used, and only when the column exists and the name
		// is non-empty.
		try {
			if (cursor != null && cursor.moveToFirst()) {
				val nameColumnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
				if (nameColumnIndex > -1) {
					val name = cursor.getString(nameColumnIndex)
					// Only the last segment is kept, so "a/b/photo.jpg" becomes "photo.jpg".
					if (name != null && name.length > 0) {
						// 只保留最后一段，防止文件名带路径写到缓存目录之外
						fileName = File(name).getName()
					}
				}
			}
		} catch (e: Exception) {
			inputStream.close()
			throw e
		} finally {
			if (cursor != null) {
				cursor.close()
			}
		}

		// 准备目标文件
		val destinationFile = File(context.getCacheDir(), fileName)
		// FileOutputStream overwrites an existing file, so two sources with the same display name
		// share one cache path and the later copy wins.
		val outputStream = try {
			FileOutputStream(destinationFile)
		} catch (e: Exception) {
			// The input stream is already open, so it is closed when the copy cannot be created.
			inputStream.close()
			throw e
		}

		// 复制文件内容
		val buffer = ByteArray(4096)
		var bytesRead: Int
		try {
			while (true) {
				bytesRead = inputStream.read(buffer)
				// read returns -1 at end of stream, and a 0-byte read also ends the loop here.
				if (bytesRead <= 0) {
					break
				}
				outputStream.write(buffer, 0, bytesRead)
			}
			outputStream.flush()
			// The result is the absolute path of the cache copy, such as the cache directory plus
			// "/photo.jpg".
			resolve(destinationFile.getAbsolutePath())
		} catch (e: Exception) {
			reject("文件复制失败: ${e.message}")
		} finally {
			inputStream.close()
			outputStream.close()
		}
	}
}

/**
 * The suspend variant exposes the same promise as a Deferred for script callers.
 */
suspend fun getContentUriRealFilePathByJs(uriString: String): Deferred<String> {
	return getContentUriRealFilePath(uriString).toDeferred()
}
