/*
 * Coded Expo exception carrying a plain message for voice capture failures.
 */
package ru.nornenix.voice

import expo.modules.kotlin.exception.CodedException

internal class VoiceCaptureException(message: String) : CodedException(message)
