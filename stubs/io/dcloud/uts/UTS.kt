// Stand-in for the host framework's runtime (package io.dcloud.uts), which ships only inside the
// host's own SDK: just the members that the modules call, with the host's JS rules.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

object UTSAndroid {
	/** The host's current Activity: the host hands it over here once it has one. */
	var activity: Activity? = null

	fun getUniActivity(): Activity? = activity

	fun getAppContext(): Context? = activity?.getApplicationContext()
}

/** A JS function handed in by the host, which implements [invoke]. */
abstract class UTSCallback {
	/** Where a module caches its Kotlin wrapper of this function. */
	var fnJS: Any? = null

	abstract fun invoke(vararg args: Any?)
}

/** A JS promise: the executor runs at once, the first settle wins, a throw rejects. */
class UTSPromise<T>(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) {
	internal val deferred = CompletableDeferred<T>()

	init {
		try {
			executor({ deferred.complete(it) }, { deferred.completeExceptionally(Exception(it.toString())) })
		} catch (e: Throwable) {
			deferred.completeExceptionally(e)
		}
	}
}

/** Completes with the resolved value, or fails with an exception whose message is the reason. */
fun <T> UTSPromise<T>.toDeferred(): Deferred<T> = deferred

object console {
	fun log(vararg args: Any?) = println(args.joinToString(" "))

	fun warn(vararg args: Any?) = System.err.println(args.joinToString(" "))

	fun error(vararg args: Any?) = System.err.println(args.joinToString(" "))
}

// UTS numbers are JS numbers: compared and divided by value, in floating point.
fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

operator fun Number.div(other: Number): Number = toDouble() / other.toDouble()

/** As JS prints a number: integral values without ".0"; fractions are given in decimal. */
fun Number.toString(radix: Int): String {
	val value = toDouble()
	return if (value % 1.0 == 0.0) java.lang.Long.toString(value.toLong(), radix) else value.toString()
}

fun String.toLowerCase(): String = lowercase()

object Date {
	/** Milliseconds since the epoch. */
	fun now(): Number = System.currentTimeMillis()
}
