// Stand-in for fragment's internal host object (obfuscated androidx.fragment.app.p_2) and the
// package-private fragment manager call it forwards to; no public form exists.
package androidx.fragment.app

class p_2(@JvmField val e: Manager) {
    class Manager {
        fun O() {}
    }
}
