// Stand-in for the IDE's API (the host that loads this plug-in): the result of a command-line starter.
package com.intellij.ide

class CliResult(val exitCode: Int, val message: String?) {
  override fun toString() = "$exitCode: ${message ?: ""}"

  companion object {
    @JvmField
    val OK = CliResult(0, null)
  }
}
