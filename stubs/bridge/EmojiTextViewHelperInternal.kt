// Stand-in for emoji2's package-private EmojiTextViewHelper helper that wraps a TextView; no
// public form exists.
package stubs.bridge

import android.widget.TextView

class EmojiTextViewHelperInternal(@JvmField val textView: TextView)
