// Stand-in for emoji2's package-private EmojiTextViewHelper helper that wraps a TextView; no
// public form exists.
package I

import android.widget.TextView

class g_2(@JvmField val textView: TextView)
