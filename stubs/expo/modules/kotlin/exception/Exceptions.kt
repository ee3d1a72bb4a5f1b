// Stand-in for Expo's exceptions (React Native's and Expo's native runtime cannot load on a JVM):
// what a module throws reaches JS as a rejection with its message.
package expo.modules.kotlin.exception

open class CodedException(message: String) : Exception(message)

object Exceptions {
  class ReactContextLost : CodedException("The react context has been lost")
}
