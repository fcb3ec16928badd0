// Stand-in for the IDE's API (the host that loads this plug-in): links a client follows to connect over ssh.
package com.intellij.remoteDev.util

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

class SshLinkConnectionDetails(val hostId: String, val projectPath: String, val host: String, val port: Int, val user: String) {
  fun toParams(): Map<String, String> =
    linkedMapOf("hostId" to hostId, "projectPath" to projectPath, "host" to host, "port" to port.toString(), "user" to user)
}

object RemoteDevProtocolUtil {
  @JvmStatic
  fun createHttpUrl(params: Map<String, String>) = "https://remote-dev.invalid/connect#" + fragment(params)

  @JvmStatic
  fun createGatewayUrl(params: Map<String, String>) = "remote-dev-gateway://connect#" + fragment(params)

  private fun fragment(params: Map<String, String>) =
    params.entries.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value, StandardCharsets.UTF_8) }
}
