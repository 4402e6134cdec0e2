// Stand-in for androidx.core's package-private ContentInfoCompat.BuilderCompat interface (only the
// members TaggedWrapper implements); no public form exists.
package stubs.bridge

import android.net.Uri
import android.os.Bundle
import androidx.core.view.ContentInfoCompat

interface ContentInfoBuilderCompat {
    fun setFlags(flags: Int)
    fun setLinkUri(uri: Uri)
    fun setExtras(bundle: Bundle)
    fun build(): ContentInfoCompat
}
