// Stand-in for the protected/private members of appcompat's ActionMenuPresenter that its popup
// presenter callback reads: the menu (mMenu) and the presenter callback; no public form exists.
package stubs.bridge

import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPresenter

class MenuPresenterInternals {
    @JvmField var menu: MenuBuilder? = null
    @JvmField var callback: MenuPresenter.Callback? = null
}
