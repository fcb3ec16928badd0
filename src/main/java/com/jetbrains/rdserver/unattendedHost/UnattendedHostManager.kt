/*
 * Keeps one TCP listener per open project for direct client connections, plus a process-wide
 * direct-mode flag. openProjectAndGetDirectAddress binds the socket and stores its address in a
 * concurrent map until the project's lifetime ends. getDirectConnectionDetails reads that map, so
 * it gives null before that call and after the project closes.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.rd.platform.util.lifetime
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap

data class DirectConnectionDetails(val address: Pair<String, Int>, val project: Project)

class UnattendedHostManager private constructor() {
  // Set when the host serves projects over direct connections rather than through a lobby
  var directMode = false
    private set

  private val directConnections = ConcurrentHashMap<Project, DirectConnectionDetails>()

  fun setDirectMode() {
    directMode = true
  }

  fun getDirectConnectionDetails(project: Project): DirectConnectionDetails? = directConnections[project]

  // Opens the direct connection listener for the open project at projectPath; it closes with the project
  fun openProjectAndGetDirectAddress(projectPath: String, listenAddress: InetAddress?, port: Int?): DirectConnectionDetails {
    val path = Paths.get(projectPath).toAbsolutePath().normalize()
    // Only the argument is normalized, so "/tmp/p/../p" finds a project whose basePath is
    // "/tmp/p". basePath is compared as given, and the default project and projects with a null
    // basePath are skipped.
    val project = ProjectManager.getInstance().openProjects.firstOrNull { !it.isDefault && it.basePath?.let(Paths::get) == path }
                  ?: error("No project is open at $path")
    // Port 0 lets the OS choose a free port, which is read back via localPort. A null address
    // binds every local address, so the reported host is then the wildcard address.
    val listener = ServerSocket(port ?: 0, 50, listenAddress)
    val details = DirectConnectionDetails(Pair(listener.inetAddress.hostAddress, listener.localPort), project)
    directConnections[project] = details
    project.lifetime.onTerminationIfAlive {
      // The two-argument remove drops the entry only while it still maps to these details, so a
      // newer listener recorded for the same project keeps its entry.
      directConnections.remove(project, details)
      listener.close()
    }
    return details
  }

  companion object {
    private val instance = UnattendedHostManager()

    @JvmStatic
    fun getInstance() = instance
  }
}
