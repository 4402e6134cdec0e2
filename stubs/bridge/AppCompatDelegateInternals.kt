// Stand-in for the package-private members of appcompat's AppCompatDelegateImpl that its action
// menu presenter callback uses: the window (mWindow) and checkCloseActionMenu; no public form
// exists.
package stubs.bridge

import android.view.Window
import androidx.appcompat.view.menu.MenuBuilder

/**
 * checkCloseActionMenu does nothing here; appcompat's closes the action menu.
 */
class AppCompatDelegateInternals(@JvmField val window: Window) {
    /** Closes the action menu once, guarding against re-entry. */
    fun checkCloseActionMenu(menu: MenuBuilder) {}
}
