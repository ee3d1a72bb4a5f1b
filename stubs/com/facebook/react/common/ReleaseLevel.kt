// Stand-in for React Native's ReleaseLevel (its native runtime cannot load on a JVM).
package com.facebook.react.common

enum class ReleaseLevel { EXPERIMENTAL, CANARY, STABLE }
