// Stand-in for the protected/private members of appcompat's ActionMenuPresenter that its popup
// presenter callback reads: the menu (mMenu) and the presenter callback; no public form exists.
package h

import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPresenter

class k_2 {
    @JvmField var d: MenuBuilder? = null
    @JvmField var f: MenuPresenter.Callback? = null
}
