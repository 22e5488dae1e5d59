/* Thin names for the Compose runtime calls that emit a layout node by hand. */
package runtime

object ComposeRuntime {
    fun throwInvalidApplier(): Nothing = throw IllegalStateException("Invalid applier")

    /** Applies a node setter to the node being composed, as the runtime's Updater.set does. */
    fun <V> updateNode(setter: (Any?, Any?) -> Unit, composer: Composer, value: V) {
        composer.real.apply<V, Any?>(value) { setter(this, it) }
    }
}
