/* The state flow accessors under the names that the hand-written lambdas call. */
package app.wifi

import kotlinx.coroutines.flow.MutableStateFlow

internal fun <T> MutableStateFlow<T>.getValue(): T = value

internal fun <T> MutableStateFlow<T>.setValue(newValue: T) {
    value = newValue
}
