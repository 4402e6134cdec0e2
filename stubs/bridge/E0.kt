// Stand-in for Play services' internal parcel helper used by the telemetry proxy; no public form
// exists.
package E0

import android.os.Parcel
import android.os.Parcelable

object f_2 {
    /** Writes an optional parcelable as a presence flag followed by its contents. */
    fun b(parcel: Parcel, value: Parcelable?) {
        if (value == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            value.writeToParcel(parcel, 0)
        }
    }
}
