package functions

typealias ComposableAction = lambdas.ComposableAction
