/*
 * Builds a snapshot of every non-default open project's name, base path and links, and serializes
 * it to JSON with Gson.
 */
package com.jetbrains.rdserver.unattendedHost

import com.google.gson.Gson
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager

/**
 * Gson leaves out null fields by default, so dateLastOpened when unset, and links not yet created,
 * are absent from the JSON rather than written as null.
 */
data class UnattendedHostPerProjectStatus(
  val projectName: String,
  val projectPath: String?,
  val joinLink: String?,
  val gatewayLink: String?,
  var dateLastOpened: Long? = null,
)

data class UnattendedHostStatus(val projects: List<UnattendedHostPerProjectStatus>?) {
  fun toJson(): String = Gson().toJson(this)
}

object UnattendedStatusUtil {
  @JvmStatic
  fun getStatus(projects: Array<Project>): UnattendedHostStatus = UnattendedHostStatus(projects.map {
    // getInstance creates an empty provider for a project that had none, so that project is listed
    // without links.
    val info = UnattendedHostProjectInfoProvider.getInstance(it)
    UnattendedHostPerProjectStatus(it.name, it.basePath, info.joinLink, info.gatewayLink)
  })

  @JvmStatic
  fun getStatusJson(): String = getStatus(ProjectManager.getInstance().openProjects.filterNot { it.isDefault }.toTypedArray()).toJson()
}
