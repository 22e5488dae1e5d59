/* Thin name for the Compose runtime's node applier type. */
package runtime

typealias Applier = androidx.compose.runtime.Applier<*>
