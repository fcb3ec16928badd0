// Stand-in for the IDE's API (the host that loads this plug-in): open projects.
package com.intellij.openapi.project

import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A plain class here, unlike the IDE's Project, which is an interface that the platform
 * implements.
 */
class Project(val name: String, val basePath: String?, val isDefault: Boolean = false) {
  // Run by ProjectManager.closeProject
  val closeActions = CopyOnWriteArrayList<() -> Unit>()

  @Volatile
  var isDisposed = false
}

class ProjectManager private constructor() {
  private val projects = CopyOnWriteArrayList<Project>()

  val openProjects: Array<Project>
    get() = projects.toTypedArray()

  fun openProject(path: Path): Project {
    val folder = path.toAbsolutePath().normalize()
    return Project(folder.fileName.toString(), folder.toString()).also { projects.add(it) }
  }

  fun closeProject(project: Project) {
    projects.remove(project)
    project.isDisposed = true
    project.closeActions.forEach { it() }
  }

  companion object {
    private val instance = ProjectManager()

    @JvmStatic
    fun getInstance() = instance
  }
}
