// Stand-in for the IDE's API (the host that loads this plug-in): the modal dialog stack.
package com.intellij.openapi.application.impl

object LaterInvocator {
  // The example host never opens a modal dialog, so there is none to leave.
  @JvmStatic
  fun forceLeaveAllModals() {
  }
}
