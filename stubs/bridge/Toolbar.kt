// Stand-in for the package-private fields of appcompat's Toolbar, mMenuView and
// mMenuHostHelper; no public accessor exists, so they are read reflectively.
package stubs.bridge

import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuHostHelper

private fun Toolbar.field(name: String): Any? =
    Toolbar::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this)

internal val Toolbar.menuView: ActionMenuView
    get() = field("mMenuView") as ActionMenuView

internal val Toolbar.menuHostHelper: MenuHostHelper
    get() = field("mMenuHostHelper") as MenuHostHelper
