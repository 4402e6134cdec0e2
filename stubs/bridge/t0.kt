// Stand-in for Play services' internal client base; no public form exists.
package t0

import android.os.IInterface

/** Client base: `i()` returns the connected service proxy. */
abstract class c_2 {
    abstract fun i(): IInterface?
}
