/*
 * Copies a file from app storage into the shared Downloads collection through MediaStore and
 * reports the outcome through a promise. It checks the context and the source file, derives a
 * display name and MIME type, and inserts a Downloads row. It then streams the bytes into the new
 * entry in 4 KB chunks. An exception after the insert deletes the row, so a failed copy leaves no
 * entry behind. The `ByJs` variant exposes the same promise as a Deferred.
 */
package uts.sdk.modules.utsNativeSaver

import android.content.ContentValues
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.toDeferred
import io.dcloud.uts.toLowerCase
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.Deferred

/**
 * @description
 * 将应用内部沙盒中的一个文件保存到设备的公共“下载”目录。
 *
 * @param localPath 需要保存的本地文件路径。
 * @param fileName (可选) 在保存时使用的新文件名。如果为 null，则使用原文件的名称。
 *
 * @returns Promise
 * - resolve: 成功时返回一个包含提示信息的字符串。
 * - reject:  失败时返回一个包含详细错误信息的字符串。
 */
fun saveFileToPublicDownloads(localPath: String, fileName: String?): UTSPromise<String> {
	return UTSPromise<String> { resolve, reject ->
		val context = UTSAndroid.getAppContext()
		if (context == null) {
			reject("获取 Android 应用上下文失败")
			return@UTSPromise
		}

		val sourceFile = File(localPath)
		if (!sourceFile.exists()) {
			reject("源文件不存在: $localPath")
			return@UTSPromise
		}

		// 确定最终保存的文件名
		val finalFileName: String = fileName ?: sourceFile.getName()

		// 确定文件的 MIME 类型
		val extension: String? = MimeTypeMap.getFileExtensionFromUrl(finalFileName)
		// The extension is lowercased before lookup, so "report.PDF" maps to "application/pdf". A
		// missing or unknown extension falls back to application/octet-stream.
		val mimeType: String = if (extension != null)
			MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase()) ?: "application/octet-stream"
		else "application/octet-stream"

		// 准备元数据
		val values = ContentValues()
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, finalFileName)
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
		// RELATIVE_PATH places the new entry in the public Downloads folder.
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)

		// 执行文件复制
		val resolver = context.getContentResolver()
		var uri: Uri? = null
		try {
			uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
			// No row exists yet when insert returns null, so there is nothing to delete here.
			if (uri == null) {
				reject("无法在下载目录中创建文件条目")
				return@UTSPromise
			}

			val outputStream = resolver.openOutputStream(uri)
			if (outputStream == null) {
				reject("无法打开指向新文件的输出流")
				return@UTSPromise
			}

			val inputStream = try {
				FileInputStream(sourceFile)
			} catch (e: Exception) {
				// The output stream is already open, so it is closed before the outer catch deletes the entry.
				outputStream.close()
				throw e
			}
			// The finally block closes both streams whether the copy succeeds or fails. A write
			// error then reaches the outer catch, which deletes the partial entry.
			try {
				val buffer = ByteArray(4096)
				var len: Int = inputStream.read(buffer)
				while (len != -1) {
					outputStream.write(buffer, 0, len)
					len = inputStream.read(buffer)
				}
				outputStream.flush()
			} finally {
				inputStream.close()
				outputStream.close()
			}

			// The promise resolves only after both streams are closed.
			resolve("文件 '$finalFileName' 已保存到下载目录")

		} catch (e: Exception) {
			// The catch removes the inserted row, so a failed copy leaves no partial file in
			// Downloads.
			if (uri != null) {
				resolver.delete(uri, null, null)
			}
			reject("保存文件时发生错误: ${e.message}")
		}
	}
}

suspend fun saveFileToPublicDownloadsByJs(localPath: String, fileName: String?): Deferred<String> {
	return saveFileToPublicDownloads(localPath, fileName).toDeferred()
}
