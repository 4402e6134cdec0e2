// Stand-in for fragment's internal host object and the package-private fragment manager call it
// forwards to; no public form exists.
package stubs.bridge

class FragmentHost(@JvmField val manager: Manager) {
    class Manager {
        fun O() {}
    }
}
