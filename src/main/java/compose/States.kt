/* Thin names for Compose state holders, as the hand-written lambdas read and cast them. */
package compose

typealias StateValue = androidx.compose.runtime.State<Any?>
typealias MutableStateValue = androidx.compose.runtime.MutableState<Any?>
