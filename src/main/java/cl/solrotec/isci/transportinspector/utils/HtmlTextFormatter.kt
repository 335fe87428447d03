package cl.solrotec.isci.transportinspector.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import java.lang.ref.WeakReference

/**
 * Custom HTML formatter
 */
class HtmlTextFormatter private constructor() {

    /**
     * Held weakly so a formatter kept after its activity ends does not keep that activity alive;
     * clicks then do nothing.
     */
    private var contextRef: WeakReference<Context>? = null
    private var linksEnabled = false
    private var imagesEnabled = false

    /**
     * Set the HTML with formatting
     *
     * @param text TextView
     * @param html Html text
     */
    fun setHtmlText(text: TextView, html: String) {
        val htmlContent = parseHtml(html, text)
        if (linksEnabled) {
            // URL spans are replaced on a mutable copy because the parsed text may not allow span
            // changes.
            val content = SpannableStringBuilder(htmlContent)

            content
                // Search for all URL spans
                .getSpans(0, htmlContent.length, URLSpan::class.java).forEach { span ->
                makeLinkClickable(content, span)
            }

            text.text = content
            // Without LinkMovementMethod the ClickableSpans would not receive touch events.
            text.movementMethod = LinkMovementMethod.getInstance()
        } else {
            text.text = htmlContent
        }
    }

    @Suppress("DEPRECATION")
    private fun parseHtml(html: String, view: TextView): CharSequence {
        val getter = if (imagesEnabled) HtmlImageGetter(view.context, view) else null

        // Html.fromHtml without flags is deprecated from API 24; FROM_HTML_MODE_LEGACY keeps the
        // same rendering as the older overload.
        return if (SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, getter, null)
        } else {
            Html.fromHtml(html, getter, null)
        }
    }

    /**
     * Add the URL span to the content. The span will open the URL in the default browser
     *
     * @param content The SpannableStringBuilder content
     * @param span The URLSpan span
     */
    private fun makeLinkClickable(
        content: SpannableStringBuilder,
        span: URLSpan
    ) {
        val start = content.getSpanStart(span)
        val end = content.getSpanEnd(span)
        val flags = content.getSpanFlags(span)
        // Reuses the original range and flags so the link covers exactly the same text; the
        // URLSpan is removed afterwards so only this click handler acts.
        content.setSpan(object : ClickableSpan() {
            override fun onClick(view: View) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(ensureHttp(span.url))
                contextRef?.get()?.startActivity(intent)
            }
        }, start, end, flags)
        content.removeSpan(span)
    }

    /**
     * Make sure the link start with http(s), otherwise the link will be opened as a relative link to
     * the current app
     *
     * @param url The initial URL
     * @return The url with ensured headers for outside URL
     */
    private fun ensureHttp(url: String): String {
        // Any other scheme, such as mailto or https in upper case, is also prefixed with http.
        return if (url.startsWith("http://") || url.startsWith("https://")) {
            url
        } else {
            "http://$url"
        }
    }

    /**
     * Builder used to enable the link click listener when opening the URL in the browser
     *
     */
    class Builder {
        /**
         * Every builder call mutates this one instance, and build returns it, so calling build
         * twice gives the same formatter.
         */
        private val formatter = HtmlTextFormatter()

        /**
         * Set the context in order to enable the clickable URLspan
         *
         * @param activity The context
         * @return The builder
         */
        fun withContext(activity: Context): Builder {
            formatter.linksEnabled = true
            formatter.contextRef = WeakReference(activity)
            return this
        }

        /**
         * Enable the images in HTML Text.
         *
         * @return the builder
         */
        fun withImages(): Builder {
            formatter.imagesEnabled = true
            return this
        }

        /**
         * Build an instance of HtmlTextFormatter
         *
         * @return The formatter instance
         */
        fun build(): HtmlTextFormatter {
            return formatter
        }
    }
}
