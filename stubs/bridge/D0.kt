// Stand-in for Play services' internal auth binder classes (the remote service proxies, their
// base proxy, the parcel helper and the result callback binder); no public form exists.
package D0

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.tasks.TaskCompletionSource

/** Base binder proxy: `c` is the interface descriptor, `c()` starts a request parcel. */
open class a_2(private val remote: IBinder, @JvmField val c: String) : IInterface {
    override fun asBinder(): IBinder = remote

    fun c(): Parcel = Parcel.obtain().also { it.writeInterfaceToken(c) }

    /** Two-way transaction [code]; the request parcel is recycled afterwards. */
    fun e(data: Parcel, code: Int) {
        val reply = Parcel.obtain()
        try {
            remote.transact(code, data, reply, 0)
            reply.readException()
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    /** One-way transaction 1. */
    fun b(data: Parcel) {
        try {
            remote.transact(1, data, null, IBinder.FLAG_ONEWAY)
        } finally {
            data.recycle()
        }
    }
}

/** Credential saving service proxy. */
class s_2(remote: IBinder) : a_2(remote, "com.google.android.gms.auth.api.identity.internal.ICredentialSavingService")

/** Sign-in service proxy. */
class t_2(remote: IBinder) : a_2(remote, "com.google.android.gms.auth.api.identity.internal.ISignInService")

/** Credential saving client. */
abstract class q_2 : t0.c_2()

/** Sign-in client. */
abstract class i_2 : t0.c_2()

/** Callback binder the remote side answers on; [code] tells which call it belongs to. */
class d_2(@JvmField val code: Int, @JvmField val callback: TaskCompletionSource<Any?>) : Binder()

/** Writes an optional parcelable as a presence flag followed by its contents. */
object m_2 {
    fun c(parcel: Parcel, value: Parcelable?) {
        if (value == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            value.writeToParcel(parcel, 0)
        }
    }
}
