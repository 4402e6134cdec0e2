// Stand-in for Play services' internal telemetry logging client and its service proxy; no public
// form exists.
package v0

import android.os.IBinder

/** Telemetry logging client. */
abstract class b : t0.c_2()

/** Telemetry logging service proxy. */
class e(remote: IBinder) : D0.a_2(remote, "com.google.android.gms.common.internal.service.IClientTelemetryService")
