/*
 * Exception subclass that adds nothing beyond the message passed to Exception.
 */
package io.userwise.userwise_sdk.variables

class VariableRedefinitionException(message: String) : Exception(message)
