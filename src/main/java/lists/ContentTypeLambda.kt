/* A lazy list's content type by index: the class of the entry there, so rows of one kind reuse each other. */
package lists

class ContentTypeLambda(val kind: Int, val entries: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = entries[index]?.javaClass?.name
}
