// Stand-in for Play services' internal parcel helper used by the telemetry proxy; no public form
// exists. It writes parcels as the auth proxies' helper does.
package E0

import android.os.Parcel
import android.os.Parcelable

object f_2 {
    fun b(parcel: Parcel, value: Parcelable?) = D0.m_2.c(parcel, value)
}
