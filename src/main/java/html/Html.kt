/* A field of a gateway's HTML form, and the text clean-up for labels and values read from its pages. */
package html

import app.installed.LogMasker

data class FormField(val type: String, val name: String, val label: String?)

object HtmlText {
    private val cdata = Regex("<!\\[CDATA\\[(.*?)]]>", RegexOption.DOT_MATCHES_ALL)
    private val decimal = Regex("&#(\\d+);")
    private val hex = Regex("&#[xX]([0-9a-fA-F]+);")
    private val named = mapOf("&lt;" to "<", "&gt;" to ">", "&quot;" to "\"", "&apos;" to "'", "&nbsp;" to " ")

    /** Text without CDATA wrappers and tags, its character references decoded and its spaces collapsed. */
    fun cleanText(text: String): String {
        var s = cdata.replace(text) { LogMasker(20)(it) as String }.replace(Regex("<[^>]*>"), "")
        s = decimal.replace(s) { LogMasker(16)(it) as String }
        s = hex.replace(s) { LogMasker(17)(it) as String }
        named.forEach { (k, v) -> s = s.replace(k, v) }
        return s.replace("&amp;", "&").replace(Regex("\\s+"), " ").trim()
    }

    /** A label as shown: clean text without the trailing colon of a form label. */
    fun labelText(text: String): String = cleanText(text).trimEnd(':', ' ')
}
