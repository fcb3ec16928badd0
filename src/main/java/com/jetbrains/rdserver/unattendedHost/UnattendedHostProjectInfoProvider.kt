/*
 * A provider is created for a project on its first getInstance call and stored in a private
 * concurrent map that nothing here clears. createProjectInfo overwrites both volatile links, so
 * other threads see each new value, but a reader may see one link updated before the other.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

// Keeps the links that clients use to join a project
class UnattendedHostProjectInfoProvider private constructor() {
  @Volatile
  var joinLink: String? = null
    private set

  @Volatile
  var gatewayLink: String? = null
    private set

  fun createProjectInfo(joinLink: String, gatewayLink: String) {
    this.joinLink = joinLink
    this.gatewayLink = gatewayLink
  }

  companion object {
    private val providers = ConcurrentHashMap<Project, UnattendedHostProjectInfoProvider>()

    @JvmStatic
    fun getInstance(project: Project): UnattendedHostProjectInfoProvider =
      providers.computeIfAbsent(project) { UnattendedHostProjectInfoProvider() }
  }
}
