// Stand-in for Expo modules core (cannot be built here): the error a module function rejects with.
package expo.modules.kotlin.exception

open class CodedException(message: String) : Exception(message)
