// Stand-in for the IDE's API (the host that loads this plug-in): its logger, written to java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val delegate: java.util.logging.Logger) {
  fun info(message: String) = delegate.info(message)

  fun warn(message: String, t: Throwable? = null) = delegate.log(Level.WARNING, message, t)

  fun error(t: Throwable) = delegate.log(Level.SEVERE, t.message, t)

  fun error(message: String, t: Throwable) = delegate.log(Level.SEVERE, message, t)

  companion object {
    @JvmStatic
    fun getInstance(aClass: Class<*>) = Logger(java.util.logging.Logger.getLogger(aClass.name))
  }
}
