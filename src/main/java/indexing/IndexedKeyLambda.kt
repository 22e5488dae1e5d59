/* A lazy list's key by index: kind 1 keys each position by its entry's key, any other kind by the index itself. */
package indexing

class IndexedKeyLambda(val kind: Int, val keyOf: (Any?) -> Any?, val entries: List<*>) : (Int) -> Any {
    override fun invoke(index: Int): Any = if (kind == 1) keyOf(entries[index])!! else index
}
