/*
 * Base for command-line starters that gives them an option set and a way to report usage errors.
 * It finds the ssh host and user to name in join links, builds the direct tcp link from the
 * listener UnattendedHostManager recorded, and prints the links with any warnings.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future
import org.apache.commons.cli.help.HelpFormatter
import org.apache.commons.cli.Options

data class OptionWithError(val value: String, val error: String? = null)

/**
 * Options with a null short name are long-only, e.g. --ssh-link-port 2222. Those given true take
 * one value, and help is a bare flag. The defaults named in the descriptions are not applied by
 * the parser.
 */
fun buildNoLobbyStarterCliOptions(): Options = Options()
  .addOption("p", "port", true, "port of the direct connection listener (a free one by default)")
  .addOption("l", "listen-address", true, "address the direct connection listener binds to (all by default)")
  .addOption(null, "ssh-link-host", true, "host that the ssh join link names")
  .addOption(null, "ssh-link-user", true, "user that the ssh join link names")
  .addOption(null, "ssh-link-port", true, "port that the ssh join link names (22 by default)")
  .addOption("h", "help", false, "print this help")

abstract class UnattendedHostStarterBase : ApplicationStarter {
  protected val logger = Logger.getInstance(javaClass)

  fun printHelpAndExitWithError(message: String, options: Options): Future<CliResult> {
    System.err.println(message)
    // The final true asks for a usage line built from the options, printed after the command name.
    HelpFormatter.builder().get().printHelp(getCommandName(), null, options, null, true)
    // The future is already complete, with exit code 1 and the same message, so a starter can
    // return it directly as its result.
    return CompletableFuture.completedFuture(CliResult(1, message))
  }

  // This machine's address as an ssh client reaches it: the server side of the current ssh session, else a network interface's
  fun getSshHostAddress(): String {
    System.getenv("SSH_CONNECTION")?.split(' ')?.getOrNull(2)?.let { return it }
    // Takes the first IPv4 address of the first up, non-loopback interface in enumeration order
    // and skips IPv6 addresses. If none is found, it throws IllegalStateException.
    return NetworkInterface.getNetworkInterfaces().asSequence()
             .filter { it.isUp && !it.isLoopback }
             .flatMap { it.inetAddresses.asSequence() }
             .firstOrNull { it is Inet4Address }?.hostAddress
           ?: error("No network address of this machine was found")
  }

  fun getUserName(): String {
    val userName = System.getProperty("user.name")
    // Throws IllegalStateException when the property is missing, empty or whitespace only. After
    // the check, userName is smart-cast to a non-null String.
    check(!userName.isNullOrBlank()) { "The current user's name is unknown" }
    return userName
  }

  fun remoteDevDirectLink(project: Project): String? =
    UnattendedHostManager.getInstance().getDirectConnectionDetails(project)?.let { "tcp://${it.address.first}:${it.address.second}" }

  fun prettyPrintLinks(remoteDevLink: String, joinLink: String, gatewayLink: String, warnings: List<String>) {
    println("Direct connection link: $remoteDevLink")
    println("Join link: $joinLink")
    println("Gateway link: $gatewayLink")
    warnings.forEach { println("Warning: $it") }
  }
}
