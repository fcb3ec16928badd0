// Stand-in for the IDE's API (the host that loads this plug-in): a project's lifetime, which ends when the project closes.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.project.Project

class ProjectLifetime(private val project: Project) {
  fun onTerminationIfAlive(action: () -> Unit) {
    if (!project.isDisposed) {
      project.closeActions.add(action)
    }
  }
}

val Project.lifetime: ProjectLifetime
  get() = ProjectLifetime(this)
