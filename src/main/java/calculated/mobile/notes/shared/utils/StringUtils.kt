package calculated.mobile.notes.shared.utils

import android.text.Html
import android.text.Spanned

object StringUtils {
    /** The HTML as styled text; null reads as empty. */
    fun fromHtml(html: String?): Spanned = Html.fromHtml(html ?: "", Html.FROM_HTML_MODE_LEGACY)
}
