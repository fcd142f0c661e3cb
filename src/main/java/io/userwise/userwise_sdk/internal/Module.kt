/*
 * Lets an implementing type report a name string through getModuleName.
 */
package io.userwise.userwise_sdk.internal

interface Module {
    fun getModuleName(): String
}
