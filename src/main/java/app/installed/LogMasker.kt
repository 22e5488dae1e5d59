/*
 * Bundles unrelated one-argument transforms behind one Function1, and the kind passed at
 * construction picks which one runs. They include masking secrets in regex matches, turning
 * HTML-like matches into Choice and FormField values, key extractors, and header and byte
 * formatting. Each branch casts p1 to the type it expects, so pairing a kind with the wrong input
 * throws ClassCastException. The default kind 0 returns InstalledApp.hasInternet.
 */
package app.installed

import html.FormField
import html.HtmlText
import listing.ListItem
import ru.profitsi.vpn.vpn.service.NativeVpnService
import settings.Choice

internal class LogMasker(
    private val kind: Int = 0,
) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        return when (kind) {
            0 -> (p1 as InstalledApp).hasInternet
            1 -> {
                // Keeps the tag name from group 1 and hides the element body, so a match on a tag
                // named key becomes <key>********</key>.
                val m = p1 as MatchResult

                "<${m.groupValues[1]}>********</${m.groupValues[1]}>"
            }
            2 -> {
                val m = p1 as MatchResult
                // Group 2 is written both before and after the mask, so key pass with group 2
                // equal to ' gives pass='********'.
                val k = m.groupValues[1]
                val v = m.groupValues[2]
                "$k=$v********$v"
            }
            3 -> {
                val m = p1 as MatchResult
                // Keeps the text before the first colon, or the whole match if it has no colon, so
                // Authorization: Bearer abc becomes Authorization: ********.
                val full = m.value
                val k = full
                    .indexOf(':')
                    .takeIf { it != -1 }
                    ?.let { full.substring(0, it) }
                    ?: full
                "${k.trim()}: ********"
            }
            4 -> {
                val m = p1 as MatchResult
                "${m.groupValues[1]}********"
            }
            5 -> {
                val m = p1 as MatchResult
                "${m.groupValues[1]} ********"
            }
            6 -> {
                val g = p1 as InstalledApp
                g.packageName
            }
            7 -> (p1 as ListItem).key()
            8 -> Unit
            9 -> {
                val m = p1 as MatchResult
                val content = m.groupValues[1]
                // A blank label makes the whole invoke return null, so this match produces no
                // Choice.
                val label = HtmlText.labelText(m.groupValues[2].trim())
                    .takeIf { it.isNotEmpty() } ?: return@invoke null
                // The option counts as selected when the content has selected=true or
                // selected=selected, with optional quotes and in any case.
                val selected = Regex(
                    "selected\\s*=\\s*\"?(true|selected)\"?",
                    RegexOption.IGNORE_CASE,
                )
                    .containsMatchIn(content)
                // The value comes from a double-quoted value attribute and falls back to the label
                // when that attribute is absent.
                Choice(
                    Regex("value\\s*=\\s*\"([^\"]*)\"", RegexOption.IGNORE_CASE)
                        .find(content)?.groupValues?.get(1) ?: label,
                    label,
                    selected,
                )
            }
            10 -> {
                val e = p1 as Choice
                e.value
            }
            11 -> {
                val m = p1 as MatchResult
                val content = m.groupValues[1]

                // Each attribute is read from its first double-quoted match, and a missing one
                // maps to null. Then type defaults to text, name defaults to an empty string, and
                // label stays null.
                val attrs = listOf(
                    "type" to Regex(
                        "type\\s*=\\s*\"([^\"]*)\"",
                        RegexOption.IGNORE_CASE,
                    ),
                    "name" to Regex(
                        "name\\s*=\\s*\"([^\"]*)\"",
                        RegexOption.IGNORE_CASE,
                    ),
                    "label" to Regex(
                        "label\\s*=\\s*\"([^\"]*)\"",
                        RegexOption.IGNORE_CASE,
                    ),
                ).associate { (k, p) ->
                    k to p.find(content)?.groupValues?.get(1)
                }

                FormField(
                    type = attrs["type"] ?: "text",
                    name = attrs["name"] ?: "",
                    label = attrs["label"],
                )
            }
            12 -> {
                val m = p1 as MatchResult
                val content = m.groupValues[1]

                val attrs = listOf(
                    "name" to Regex(
                        "name\\s*=\\s*\"([^\"]*)\"",
                        RegexOption.IGNORE_CASE,
                    ),
                    "label" to Regex(
                        "label\\s*=\\s*\"([^\"]*)\"",
                        RegexOption.IGNORE_CASE,
                    ),
                ).associate { (k, p) ->
                    k to p.find(content)?.groupValues?.get(1)
                }

                // Parses like kind 11, but the type is always select and no type attribute is
                // read.
                FormField(
                    type = "select",
                    name = attrs["name"] ?: "",
                    label = attrs["label"],
                )
            }
            13 -> {
                val b = p1 as FormField
                // Drops fields with no name, since kinds 11 and 12 default a missing name to an
                // empty string.
                b.name.isNotEmpty()
            }
            14 -> {
                val m = p1 as MatchResult
                val content = m.groupValues[1]
                val label = HtmlText.cleanText(m.groupValues[2].trim())
                // Unlike kind 9, the value may be single- or double-quoted and is cleaned too.
                // With no value attribute, the cleaned label is used.
                val value = Regex(
                    "value\\s*=\\s*[\"']([^\"']*)[\"']",
                    RegexOption.IGNORE_CASE,
                )
                    .find(content)?.groupValues?.get(1)
                    ?.let { HtmlText.cleanText(it) }
                    ?: label

                // An empty value yields null, and an empty label falls back to the value.
                if (value.isEmpty()) {
                    null
                } else {
                    Choice(
                        value,
                        label.takeIf { it.isNotEmpty() } ?: value,
                        Regex("\\bselected\\b", RegexOption.IGNORE_CASE)
                            .containsMatchIn(content),
                    )
                }
            }
            15 -> {
                val e = p1 as Choice
                e.value
            }
            16 -> {
                val f = p1 as MatchResult
                // Turns the decimal digits of group 1 into the character with that code, so 65
                // gives A. Kind 17 does the same from hex digits, so 41 also gives A.
                f.groupValues[1].toInt().toChar().toString()
            }
            17 -> {
                val f = p1 as MatchResult
                f.groupValues[1].toInt(16).toChar().toString()
            }
            18 -> {
                val e = p1 as Choice
                "${e.label}→${e.value}"
            }
            19 -> {
                val b = p1 as FormField
                "${b.type}:${b.name}"
            }
            20 -> {
                val f = p1 as MatchResult
                f.groupValues[1]
            }
            21 -> {
                val g = p1 as Pair<*, *>
                g.first as CharSequence
            }
            22 -> {
                @Suppress("UNCHECKED_CAST")
                val entry = p1 as Map.Entry<String, List<String>>
                val key = entry.key
                // A Set-Cookie key in any case prints as Set-Cookie=<masked>. Other keys join
                // their values with commas, so Accept with a and b gives Accept=a,b.
                key + "=" + if (key.equals("set-cookie", ignoreCase = true))
                    "<masked>"
                else
                    entry.value.joinToString(",")
            }
            23 -> {
                // A negative byte prints in its unsigned form, so 10 gives 0A and -1 gives FF.
                // Kinds 27, 28 and any unlisted kind use lowercase hex digits instead.
                val b = p1 as Byte
                "%02X".format(b)
            }
            24 -> {
                val b = p1 as Byte
                "%02X".format(b)
            }
            25 -> NativeVpnService.formatChoice(p1 as Choice)
            26 -> NativeVpnService.describeChoice(p1 as Choice)
            27 -> {
                val b = p1 as Byte
                "%02x".format(b)
            }
            28 -> {
                val b = p1 as Byte
                "%02x".format(b)
            }
            else -> {
                val b = p1 as Byte
                "%02x".format(b)
            }
        }
    }
}
