// Stand-in for the package-private fields of appcompat's Toolbar, mMenuView (b_2) and
// mMenuHostHelper (H); no public accessor exists, so they are read reflectively.
package app.bridge

import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuHostHelper

private fun Toolbar.field(name: String): Any? =
    Toolbar::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this)

internal val Toolbar.b_2: ActionMenuView
    get() = field("mMenuView") as ActionMenuView

internal val Toolbar.H: MenuHostHelper
    get() = field("mMenuHostHelper") as MenuHostHelper
