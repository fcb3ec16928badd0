/*
 * Exercises UnattendedHostStarterBase's helpers through TestStarter and checks how the starter
 * option set parses a full command line.
 */
package com.jetbrains.rdserver.unattendedHost

import org.apache.commons.cli.DefaultParser
import org.junit.Assert.assertEquals
import org.junit.Test

// A starter that only lends the tests the base class's helpers
class TestStarter : UnattendedHostStarterBase() {
  override fun getCommandName() = "test"
  override fun processExternalCommandLineAsync(args: List<String>, currentDirectory: String?) = throw UnsupportedOperationException()
}

class UnattendedHostStarterBaseTest {
  private val starter = TestStarter()

  @Test
  fun `help and error ends with a failing exit code and the message`() {
    // get() returns at once, because printHelpAndExitWithError hands back an already completed
    // future.
    val result = starter.printHelpAndExitWithError("bad arguments", buildNoLobbyStarterCliOptions()).get()
    assertEquals(1, result.exitCode)
    assertEquals("bad arguments", result.message)
  }

  @Test
  fun `options take their values and leave the command and project path as arguments`() {
    // DefaultParser keeps tokens that are not options, here "test" and "/project", in argList in
    // their order, around the options.
    val commandLine = DefaultParser().parse(buildNoLobbyStarterCliOptions(), arrayOf(
      "test", "-p", "5990", "-l", "localhost", "--ssh-link-host", "host", "--ssh-link-user", "user", "--ssh-link-port", "2222", "/project"))
    // Long-only options are read by their long name and the others by their letter.
    assertEquals(listOf("5990", "localhost", "host", "user", "2222"),
                 listOf("p", "l", "ssh-link-host", "ssh-link-user", "ssh-link-port").map { commandLine.getOptionValue(it) })
    assertEquals(listOf("test", "/project"), commandLine.argList)
  }
}
