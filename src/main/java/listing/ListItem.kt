/* An entry of a list screen, keyed for the lazy list. */
package listing

interface ListItem {
    fun key(): String
}
