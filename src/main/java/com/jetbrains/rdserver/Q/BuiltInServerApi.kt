package com.jetbrains.rdserver.Q

class BuiltInServerApi private constructor() {
  // Path prefix under which the IDE's built-in web server serves this plug-in's REST handlers
  fun pathPrefix(): String = "/api/"

  companion object {
    @JvmField
    val instance = BuiltInServerApi()
  }
}
