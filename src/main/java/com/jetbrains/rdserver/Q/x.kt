package com.jetbrains.rdserver.Q

class x private constructor() {
  // Path prefix under which the IDE's built-in web server serves this plug-in's REST handlers
  fun c(): String = "/api/"

  companion object {
    @JvmField
    val f = x()
  }
}
