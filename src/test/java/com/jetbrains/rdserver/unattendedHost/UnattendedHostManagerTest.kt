/*
 * Tests UnattendedHostManager's lookup by path, its error when no project is open at a path, and
 * the listener's life, which ends with its project. Every test closes all open projects
 * afterwards, so the singleton ProjectManager and manager start each test without leftovers.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.project.ProjectManager
import java.net.ConnectException
import java.net.InetAddress
import java.net.Socket
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class UnattendedHostManagerTest {
  private val projectManager = ProjectManager.getInstance()
  private val manager = UnattendedHostManager.getInstance()

  @After
  fun closeProjects() = projectManager.openProjects.forEach { projectManager.closeProject(it) }

  @Test
  fun `finds the open project by its path and fails with a message when none is open there`() {
    val folder = Files.createTempDirectory("project")
    val project = projectManager.openProject(folder)
    // A second open project makes the lookup choose by path instead of taking the only project
    // there is.
    projectManager.openProject(Files.createTempDirectory("other"))

    // This names the same folder through its parent, so it matches only because the argument is
    // normalized.
    val details = manager.openProjectAndGetDirectAddress("$folder/../${folder.fileName}", InetAddress.getLoopbackAddress(), null)
    assertSame(project, details.project)

    val error = assertThrows(IllegalStateException::class.java) {
      manager.openProjectAndGetDirectAddress(folder.resolve("missing").toString(), null, null)
    }
    // error() puts the looked-up path in its message, so the message contains "missing".
    assertTrue(error.message!!.contains("missing"))
  }

  @Test
  fun `listens on the port it reports until the project closes`() {
    val project = projectManager.openProject(Files.createTempDirectory("project"))
    val loopback = InetAddress.getLoopbackAddress()
    val port = manager.openProjectAndGetDirectAddress(project.basePath!!, loopback, null).address.second

    // The connection completes through the listen backlog even though nothing accepts it.
    Socket(loopback, port).close()
    val starter = TestStarter()
    assertEquals("tcp://${loopback.hostAddress}:$port", starter.remoteDevDirectLink(project))

    projectManager.closeProject(project)
    // Closing runs the lifetime action, which removes the entry and closes the socket. The link is
    // therefore null and a new connection is refused.
    assertNull(starter.remoteDevDirectLink(project))
    assertThrows(ConnectException::class.java) { Socket(loopback, port).close() }
  }
}
