/*
 * Lets script code choose how the activity window reacts to the soft keyboard, and report the
 * keyboard height in dp. The mode setter maps a numeric code to a window soft-input flag and
 * applies it on the UI thread. Height reporting attaches one window-insets listener to the
 * activity's content view and records it in `keyboardInsetsListener`, which
 * `stopKeyboardHeightListener` clears. To change the callback, stop first and then register again.
 * The `ByJs` functions adapt script callers to the Kotlin functions.
 */
package uts.sdk.modules.utsKeyboardManager

import android.util.DisplayMetrics
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.div
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

/**
 * 日志标签
 */
val LOG_TAG = "uts-keyboard-manager"

/**
 * 当前注册的监听器实例，用于后续停止监听
 */
var keyboardInsetsListener: View.OnApplyWindowInsetsListener? = null

/**
 * 缓存的屏幕密度，用于像素到dp的换算
 * -1 表示未初始化
 */
var screenDensity: Number = -1

/**
 * 设置软键盘弹出时的模式。
 *
 * @param mode 模式代码：
 *   - 1: `adjustResize` - 键盘弹出时压缩内容区域。
 *   - 2: `adjustPan` - 键盘弹出时内容向上平移，不改变内容区域大小。
 *   - 3: `adjustNothing` - 键盘弹出时内容不响应。
 */
fun setSoftInputMode(mode: Number) {
	// When no activity is available, every entry point here logs and returns, so the caller gets
	// no error value.
	val uniActivity = UTSAndroid.getUniActivity()
	if (uniActivity == null) {
		console.error("$LOG_TAG: 获取 Activity 失败。")
		return
	}

	val softInputMode: Number
	val modeName: String

	// `when (true)` takes the first branch whose comparison holds. For example, mode 2 gives
	// SOFT_INPUT_ADJUST_PAN and "pan", while 0 or 4 only logs a warning and leaves the window
	// unchanged.
	when (true) {
		numberEquals(mode, 1) -> {
			softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
			modeName = "resize"
		}
		numberEquals(mode, 2) -> {
			softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
			modeName = "pan"
		}
		numberEquals(mode, 3) -> {
			softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
			modeName = "nothing"
		}
		else -> {
			console.warn("$LOG_TAG: 未知的模式代码 \"${mode.toString(10)}\"")
			return
		}
	}

	console.log("$LOG_TAG: 准备将模式设置为 $modeName (mode=${mode.toString(10)})")

	// The change is posted to the UI thread, so this function returns before the mode is applied.
	// A failure there is only logged.
	uniActivity.runOnUiThread {
		try {
			uniActivity.getWindow().setSoftInputMode(softInputMode.toInt())
			console.log("$LOG_TAG: 模式设置成功！")
		} catch (e: Throwable) {
			console.error("$LOG_TAG: 设置模式时发生错误: $e")
		}
	}
}

/**
 * 监听并获取键盘高度的变化。
 *
 * @remarks
 * 当使用此 API 后，应在页面卸载时或不再需要监听时调用 [stopKeyboardHeightListener] 来释放资源。
 *
 * @param callback 当键盘高度变化时执行的回调函数。
 */
fun onKeyboardHeightChange(callback: (height: Number) -> Unit) {
	val uniActivity = UTSAndroid.getUniActivity()
	if (uniActivity == null) {
		console.error("$LOG_TAG: onKeyboardHeightChange 失败，无法获取 Activity。")
		return
	}

	// 懒加载获取并缓存屏幕密度
	if (screenDensity < 0) {
		val metrics = DisplayMetrics()
		@Suppress("DEPRECATION")
		uniActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics)
		screenDensity = metrics.density
		console.log("$LOG_TAG: 获取到屏幕密度为 ${screenDensity.toString(10)}")
	}

	// 如果已经有监听器在运行，则不再重新注册，避免回调被覆盖
	if (keyboardInsetsListener != null) {
		console.warn("$LOG_TAG: 监听器已存在，跳过重新注册。如需更新回调，请先停止监听。")
		return
	}

	// The listener goes on the activity's content container and replaces any other insets listener
	// on that view.
	val rootView = uniActivity.findViewById<View>(android.R.id.content)

	keyboardInsetsListener = object : View.OnApplyWindowInsetsListener {
		override fun onApplyWindowInsets(view: View, insets: WindowInsets): WindowInsets {
			// 检查键盘是否可见
			val isKeyboardVisible = insets.isVisible(WindowInsets.Type.ime())
			// 获取键盘高度（像素）
			val keyboardHeightPx = insets.getInsets(WindowInsets.Type.ime()).bottom
			// If the IME is not reported visible, 0 is sent even when a bottom inset exists. For
			// example, 840 px at density 2.75 gives about 305.45 dp.
			val heightPx = if (isKeyboardVisible) keyboardHeightPx else 0

			// 像素到dp的换算
			val heightDp: Number = if (screenDensity > 0) heightPx / screenDensity else 0

			// 将键盘高度(dp)回调给用户
			callback(heightDp)

			// 将 insets 传递给下一个监听器，保证系统功能正常
			return view.onApplyWindowInsets(insets)
		}
	}

	// 应用监听器
	rootView.setOnApplyWindowInsetsListener(keyboardInsetsListener)
	console.log("$LOG_TAG: 软键盘高度监听器已启动。")
}

/**
 * 停止监听键盘高度的变化。释放由 [onKeyboardHeightChange] 添加的监听器。
 */
fun stopKeyboardHeightListener() {
	val uniActivity = UTSAndroid.getUniActivity()
	if (uniActivity == null) {
		console.error("$LOG_TAG: stopKeyboardHeightListener 失败，无法获取 Activity。")
		return
	}

	val rootView = uniActivity.findViewById<View>(android.R.id.content)
	// Setting null removes whatever insets listener the content view holds, but only when this
	// module registered one.
	if (keyboardInsetsListener != null) {
		// 通过设置 null 来移除此前注册的监听器
		rootView.setOnApplyWindowInsetsListener(null)
		// Clearing the field lets a later onKeyboardHeightChange register again.
		keyboardInsetsListener = null
		console.log("$LOG_TAG: 软键盘高度监听器已停止。")
	}
}

/**
 * 设置软键盘弹出时的模式。
 *
 * @param mode 模式代码：
 *   - 1: `adjustResize` - 键盘弹出时压缩内容区域。
 *   - 2: `adjustPan` - 键盘弹出时内容向上平移，不改变内容区域大小。
 *   - 3: `adjustNothing` - 键盘弹出时内容不响应。
 */
fun setSoftInputModeByJs(mode: Number) {
	setSoftInputMode(mode);
}

fun onKeyboardHeightChangeByJs(callback: UTSCallback) {
	// 复用已缓存的 JS 回调包装函数，没有时创建一个
	if (callback.fnJS == null) {
		// The wrapper is cached on the callback, so repeated calls with the same UTSCallback pass
		// the same function instance.
		callback.fnJS = fun(height: Number) {
			callback.invoke(height)
		}
	}
	// The cast assumes fnJS holds a one-argument function, as it does when set just above.
	@Suppress("UNCHECKED_CAST")
	onKeyboardHeightChange(callback.fnJS as (height: Number) -> Unit);
}

fun stopKeyboardHeightListenerByJs() {
	stopKeyboardHeightListener();
}
