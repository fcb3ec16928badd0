/*
 * Opens two projects and gives each its own links. It then parses getStatusJson with JsonParser
 * and checks the project count and each project's fields. All projects are closed after the test.
 */
package com.jetbrains.rdserver.unattendedHost

import com.google.gson.JsonParser
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class UnattendedStatusUtilTest {
  private val projectManager = ProjectManager.getInstance()

  @After
  fun closeProjects() = projectManager.openProjects.forEach { projectManager.closeProject(it) }

  @Test
  fun `status JSON lists every open project with its links`() {
    val first = projectManager.openProject(Files.createTempDirectory("first"))
    val second = projectManager.openProject(Files.createTempDirectory("second"))
    UnattendedHostProjectInfoProvider.getInstance(first).createProjectInfo("join-1", "gateway-1")
    UnattendedHostProjectInfoProvider.getInstance(second).createProjectInfo("join-2", "gateway-2")

    // getStatusJson lists ProjectManager's open projects in the order they were opened, so entry 0
    // is first and entry 1 is second.
    val projects = JsonParser.parseString(UnattendedStatusUtil.getStatusJson()).asJsonObject.getAsJsonArray("projects")

    // Two entries confirm that no default project or project left over from another test is
    // listed.
    assertEquals(2, projects.size())
    for ((index, project) in listOf(first, second).withIndex()) {
      val status = projects[index].asJsonObject
      assertEquals(project.name, status["projectName"].asString)
      assertEquals(project.basePath, status["projectPath"].asString)
      // index + 1 maps 0 to "join-1" and 1 to "join-2", matching the links set above.
      assertEquals("join-${index + 1}", status["joinLink"].asString)
      assertEquals("gateway-${index + 1}", status["gatewayLink"].asString)
    }
  }
}
