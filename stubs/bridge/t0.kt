// Stand-in for Play services' internal client base, argument check and telemetry record classes;
// no public form exists.
package t0

import android.os.IInterface
import android.os.Parcelable

/** Client base: `i()` returns the connected service proxy. */
abstract class c_2 {
    abstract fun i(): IInterface?
}

/** Argument checks. */
object F {
    fun <T> f(reference: T?): T = reference ?: throw NullPointerException("null reference")
}

/** Telemetry record sent to the logging service. */
abstract class w_2 : Parcelable
