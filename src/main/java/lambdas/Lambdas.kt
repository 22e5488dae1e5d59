/* Thin names for the shapes of compiled composable lambdas: an action, and content (scope, composer, changed). */
package lambdas

typealias ComposableAction = () -> Any?
typealias ComposableLambda = (Any, Any, Any) -> Unit
