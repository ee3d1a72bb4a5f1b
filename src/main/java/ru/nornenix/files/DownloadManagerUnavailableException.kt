/*
 * Defines the error raised when the system download service cannot be obtained.
 */
package ru.nornenix.files

import expo.modules.kotlin.exception.CodedException

class DownloadManagerUnavailableException :
  CodedException("System download manager is not available on this device")
