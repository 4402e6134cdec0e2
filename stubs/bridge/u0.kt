// Stand-in for Play services' internal API options of the telemetry logging client; no public
// form exists.
package u0

open class a_2
