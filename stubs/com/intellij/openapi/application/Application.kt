// Stand-in for the IDE's API (the host that loads this plug-in): the application, its event queue,
// its starters, its home path and modality states.
package com.intellij.openapi.application

import com.intellij.ide.CliResult
import com.intellij.openapi.project.ProjectManager
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlin.system.exitProcess

interface ApplicationStarter {
  fun getCommandName(): String

  fun processExternalCommandLineAsync(args: List<String>, currentDirectory: String?): Future<CliResult>
}

class ModalityState private constructor() {
  companion object {
    @JvmField
    val NON_MODAL = ModalityState()

    private val ANY = ModalityState()

    @JvmStatic
    fun any() = ANY
  }
}

object PathManager {
  @JvmStatic
  fun getHomePath(): String = System.getProperty("user.dir")
}

class Application {
  // One thread stands in for the IDE's event dispatch thread; the example host shows no modal dialogs.
  private val eventQueue = Executors.newSingleThreadExecutor()

  fun invokeLater(runnable: Runnable, state: ModalityState) {
    eventQueue.execute(runnable)
  }

  // Closes the open projects and ends the host; the stand-in cannot restart itself.
  fun exit(force: Boolean, exitConfirmed: Boolean, restart: Boolean) {
    val projectManager = ProjectManager.getInstance()
    projectManager.openProjects.forEach { projectManager.closeProject(it) }
    exitProcess(0)
  }
}
