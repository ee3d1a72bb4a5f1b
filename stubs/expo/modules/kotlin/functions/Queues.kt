// Stand-in for Expo's queues (React Native's and Expo's native runtime cannot load on a JVM).
package expo.modules.kotlin.functions

enum class Queues { MAIN, DEFAULT }
