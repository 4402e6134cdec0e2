// Stand-in for Play services' internal auth and telemetry binder classes (the remote service
// proxies, their base proxy, the clients that hand them out, the parcel helper and the result
// callback binder); no public form exists.
package stubs.bridge

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.tasks.TaskCompletionSource

/** Base binder proxy: [descriptor] names the remote interface. */
open class ServiceProxy(private val remote: IBinder, @JvmField val descriptor: String) : IInterface {
    override fun asBinder(): IBinder = remote

    fun obtainRequest(): Parcel = Parcel.obtain().also { it.writeInterfaceToken(descriptor) }

    /** Two-way transaction [code]; the request parcel is recycled afterwards. */
    fun transact(data: Parcel, code: Int) {
        val reply = Parcel.obtain()
        try {
            remote.transact(code, data, reply, 0)
            reply.readException()
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    /** One-way transaction of the first call code. */
    fun transactOneway(data: Parcel) {
        try {
            remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY)
        } finally {
            data.recycle()
        }
    }
}

class CredentialSavingServiceProxy(remote: IBinder) :
    ServiceProxy(remote, "com.google.android.gms.auth.api.identity.internal.ICredentialSavingService")

class SignInServiceProxy(remote: IBinder) :
    ServiceProxy(remote, "com.google.android.gms.auth.api.identity.internal.ISignInService")

class TelemetryServiceProxy(remote: IBinder) :
    ServiceProxy(remote, "com.google.android.gms.common.internal.service.IClientTelemetryService")

/** Client base: [getService] returns the connected service proxy. */
abstract class ServiceClient {
    abstract fun getService(): IInterface?
}

abstract class CredentialSavingServiceClient : ServiceClient()

abstract class SignInServiceClient : ServiceClient()

abstract class TelemetryServiceClient : ServiceClient()

/** Callback binder the remote side answers on; [code] tells which call it belongs to. */
class ResultCallbackBinder(@JvmField val code: Int, @JvmField val callback: TaskCompletionSource<Any?>) : Binder()

object ParcelWriter {
    /** Writes an optional parcelable as a presence flag followed by its contents. */
    fun writeOptional(parcel: Parcel, value: Parcelable?) {
        if (value == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            value.writeToParcel(parcel, 0)
        }
    }
}
