/*
 * Starts the host in direct mode from an external command line and reports how clients can join
 * it. processExternalCommandLineAsync parses the arguments against cliOptions and requires an open
 * project. It opens the named server through UnattendedHostManager and builds the direct, join and
 * gateway links. SSH host, user and port for the links come from options or fall back to detected
 * values or defaults, and each fallback adds a warning for the user. Last, it writes a JSON status
 * snapshot into two pid-named files. Message and option texts are kept in an encrypted table in
 * the companion and produced on demand by decryptString, which caches each result.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.remoteDev.util.RemoteDevProtocolUtil
import com.intellij.remoteDev.util.SshLinkConnectionDetails
import com.intellij.util.io.createFile
import com.intellij.util.io.write
import com.jetbrains.rd.platform.util.lifetime
import java.net.InetAddress
import java.nio.file.Paths
import java.util.ArrayList
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future
import kotlin.io.FileAlreadyExistsException
import org.apache.commons.cli.CommandLine
import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.Options
import org.apache.commons.cli.ParseException

/**
 * Handles one external command that opens a server project in direct mode and prints the links for
 * joining it.
 */
class UnattendedHostNoLobbyStarter : UnattendedHostStarterBase() {
  companion object {
    // Per-position keys used when unpacking the string table
    private val SEGMENT_KEYS = intArrayOf(110, 67, 10, 127, 15, 29, 79)

    // Key selected by the first character of an encrypted string
    private val CHAR_KEYS = intArrayOf(
      249, 61, 161, 160, 186, 27, 251, 228, 252, 192,
      26, 113, 159, 222, 32, 79, 144, 211, 175, 168,
      198, 163, 120, 219, 89, 93, 238, 11, 13, 40,
      157, 72, 125, 115, 14, 193, 158, 59, 204, 184,
      109, 41, 95, 57, 104, 234, 151, 20, 99, 147,
      190, 223, 137, 179, 131, 214, 117, 58, 2, 156,
      55, 224, 0, 47, 152, 7, 6, 138, 225, 103,
      221, 30, 106, 25, 226, 49, 142, 67, 233, 124,
      150, 39, 188, 69, 136, 71, 130, 206, 76, 82,
      203, 73, 78, 210, 108, 199, 48, 90, 87, 195,
      183, 114, 23, 16, 123, 255, 45, 111, 29, 153,
      174, 172, 166, 241, 107, 74, 127, 52, 187, 162,
      189, 19, 36, 110, 77, 18, 112, 209, 149, 101,
      84, 46, 154, 133, 248, 21, 94, 35, 167, 102,
      56, 17, 173, 119, 194, 118, 181, 141, 80, 15,
      164, 169, 44, 145, 92, 24, 33, 250, 83, 182,
      65, 245, 122, 242, 148, 10, 227, 97, 134, 37,
      132, 205, 100, 63, 201, 236, 217, 178, 176, 98,
      116, 66, 70, 4, 230, 155, 208, 235, 96, 140,
      143, 53, 34, 220, 60, 171, 121, 8, 22, 105,
      139, 126, 128, 240, 244, 51, 12, 246, 232, 170,
      243, 1, 9, 215, 165, 28, 54, 207, 200, 43,
      229, 247, 254, 68, 146, 50, 197, 129, 212, 253,
      86, 81, 185, 191, 38, 218, 31, 231, 213, 196,
      135, 75, 88, 62, 85, 5, 91, 42, 237, 216,
      180, 64, 239, 3, 202, 177
    )

    /**
     * Filled once when the companion initializes; decryptString looks up entries here by the index
     * it computes from its arguments.
     */
    private val encryptedStrings: Array<String?> = decodeStringTable()
    /**
     * Lazy cache parallel to encryptedStrings; a null slot means that entry has not been decrypted
     * yet.
     */
    private val decryptedStrings = arrayOfNulls<String>(52)

    /**
     * Companion properties initialize in declaration order, so this call works only because both
     * tables above are already assigned; declared earlier, it would read null tables.
     */
    @JvmField
    val cliPrefix: String = decryptString(-888196814, -888182645, 83061260734477L.toInt())

    @JvmField
    val commandName: String = decryptString(-888196813, 888183948, 83061260734477L.toInt())

    /**
     * Built once and shared by every parse in processExternalCommandLineAsync and by the help
     * output on errors.
     */
    val cliOptions: Options = buildNoLobbyStarterCliOptions()

    // Unpacks the length-prefixed segments of both data blocks into the string table
    private fun decodeStringTable(): Array<String?> {
      val table = arrayOfNulls<String>(52)
      var count = 0
      var data = ""
      var dataKey = 43
      // Only the first segment's length comes from here; every later length is read from the
      // single character that follows the previous segment.
      var segmentLength = 14
      var offset = -1
      var lastBlock = false
      while (true) {
        // Steps past the length character, so segment i+1 starts one position after segment i
        // ends; with length 14 at offset 0, the next length sits at 14 and the next segment starts
        // at 15.
        offset++
        val chars = data.substring(offset, offset + segmentLength).toCharArray()
        for (i in chars.indices) {
          // The key for each character combines the block key with a per-position key that repeats
          // every seven characters, so position 7 reuses SEGMENT_KEYS[0].
          chars[i] = (chars[i].code xor (dataKey xor SEGMENT_KEYS[i % 7])).toChar()
        }
        table[count++] = String(chars).intern()
        offset += segmentLength
        if (offset < data.length) {
          segmentLength = data[offset].code
          continue
        }
        // After the first block is used up, the loop switches once to a second block with its own
        // key and starting length; the flag ends the loop when that block is used up too.
        if (lastBlock) {
          break
        }
        data = ""
        segmentLength = 43
        offset = -1
        dataKey = 112
        lastBlock = true
      }
      return table
    }

    // Strings are stored encrypted; each one is decrypted on first use and cached
    private fun decryptString(id: Int, seed: Int, key: Int): String {
      // The mask keeps only the low 16 bits of the mixed value, so the index is never negative.
      val index = (id xor key xor 0xffffe10d.toInt()) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The first encrypted character picks a shift that lowers both starting keys.
        val shift = CHAR_KEYS[chars[0].code and 0xff]
        val mixed = seed xor key
        // Worked example: a low byte of 10 with shift 30 gives -20, which wraps to 236, so the key
        // stays in 0..255.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // Rotates the 8-bit key right by three (1 becomes 32) and mixes in the decrypted
            // character, so each even position's key depends on the plain text before it.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Interned and cached, so later calls with the same index skip decryption.
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }

  /**
   * Decrypted on each call; after the first call the cached entry is returned.
   */
  override fun getCommandName() = decryptString(709744050 + 22458, 709744050 + 27801, 10466125532257L.toInt())

  /**
   * Every early exit returns an already completed future; the only asynchronous result type used
   * here is a completed one.
   */
  override fun processExternalCommandLineAsync(args: List<String>, currentDirectory: String?): Future<CliResult> {
    val stringKey = 99640736163670L.toInt()
    val parser = DefaultParser()
    val cliResult: CommandLine
    try {
      cliResult = parser.parse(cliOptions, args.toTypedArray())
    }
    catch (e: ParseException) {
      // A parse failure prints help with an error rather than throwing.
      return printHelpAndExitWithError(decryptString(-1789891920 - -23464, -1789891920 - -20659, stringKey), cliOptions)
    }

    // A help request goes through the same help-and-error path as invalid input.
    if (cliResult.hasOption(decryptString(-1789891920 - -23471, 1789891920 - 13692, stringKey))) {
      return printHelpAndExitWithError(decryptString(-1789891920 - -23470, 1789891920 - 13206, stringKey), cliOptions)
    }

    logger.info(decryptString(-1789891920 - -23469, 1789891920 - 7002, stringKey))

    // The default project is excluded, so only real open projects count.
    val allProjects = ProjectManager.getInstance().openProjects.toList().filterNot { it.isDefault }
    if (allProjects.isEmpty()) {
      val message = decryptString(-1789891920 - -23457, -1789891920 - -(-30553).toChar().code, stringKey)
      logger.warn(message)
      // Exit code 2 means no project was open; the warning text doubles as the result message.
      return CompletableFuture.completedFuture(CliResult(2, message))
    }

    // Runs only after the project check passes and before openProjectAndGetDirectAddress below.
    UnattendedHostManager.getInstance().setDirectMode()
    // An absent option yields null; a non-numeric value exits with the same message used for a
    // parse failure.
    val userConfiguredConnectionPort: Int? = try {
      cliResult.getOptionValue('p')?.toInt()
    }
    catch (e: NumberFormatException) {
      return printHelpAndExitWithError(decryptString(-1789891920 - -23464, -1789891920 - -20659, stringKey), cliOptions)
    }
    // An absent option yields null.
    val userConfiguredListenAddress: InetAddress? = cliResult.getOptionValue('l')?.let { InetAddress.getByName(it) }

    // Collected warnings are shown to the user by prettyPrintLinks together with the links.
    val userFacingWarnings = ArrayList<String>()
    val sshHostResult = getSshLinkHost(cliResult)
    // Only fallback paths set an error; explicit host or user options add no warning.
    if (sshHostResult.error != null) {
      userFacingWarnings.add(sshHostResult.error)
    }
    val sshUserResult = getSshLinkUser(cliResult)
    if (sshUserResult.error != null) {
      userFacingWarnings.add(sshUserResult.error)
    }

    var sshLinkPort: Int?
    val portString = cliResult.getOptionValue(decryptString(-1789891920 - -23462, -1789891920 - -18761, stringKey))
    sshLinkPort = try {
      portString?.toInt()
    }
    catch (e: NumberFormatException) {
      return printHelpAndExitWithError(decryptString(-1789891920 - -23464, -1789891920 - -20659, stringKey), cliOptions)
    }
    // Without the option the SSH link falls back to port 22, and the user is warned.
    if (sshLinkPort == null) {
      val message = decryptString(-1789891920 - -23461, -1789891920 - -15227, stringKey)
      logger.warn(message)
      sshLinkPort = 22
      userFacingWarnings.add(message)
    }
    else {
      sshLinkPort = cliResult.getOptionValue(decryptString(-1789891920 - -23460, 1789891920 - (-32248).toChar().code, stringKey))?.toInt()!!
    }

    // Arg 0 is the cli command
    check(cliResult.args.size >= 2) { decryptString(-1789891920 - -23451, 1789891920 - 8466, stringKey) }
    check(cliResult.args.size <= 2) { decryptString(-1789891920 - -23450, 1789891920 - 31715, stringKey) }
    val serverName = cliResult.args[1]
    // Any failure while opening the project ends the command with exit code 1 and the throwable's
    // message.
    val connectionDetails = try {
      UnattendedHostManager.getInstance().openProjectAndGetDirectAddress(serverName, userConfiguredListenAddress, userConfiguredConnectionPort)
    }
    catch (throwable: Throwable) {
      logger.error(throwable)
      return CompletableFuture.completedFuture(CliResult(1, throwable.message))
    }

    val pid = ProcessHandle.current().pid()
    // The pid goes to standard output as well as to the log.
    println(decryptString(-1789891920 - -23455, 1789891920 - 24565, stringKey) + pid)

    logger.info(decryptString(-1789891920 - -23454, -1789891920 - -14077, stringKey) + pid)
    logger.info(decryptString(-1789891920 - -23453, -1789891920 - -15891, stringKey) + connectionDetails.address.second)
    logger.info(decryptString(-1789891920 - -23452, 1789891920 - 18173, stringKey) + "<hidden>")
    // The non-null assertion throws if no direct link can be produced for the opened project.
    val remoteDevLink = remoteDevDirectLink(connectionDetails.project)!!
    logger.info(decryptString(-1789891920 - -23443, 1789891920 - 20028, stringKey) + remoteDevLink)
    val sshHost = sshHostResult.value
    val sshUser = sshUserResult.value
    val hostId = PathManager.getHomePath()!!
    logger.info(decryptString(-1789891920 - -23441, -1789891920 - -7746, stringKey) + hostId)
    logger.info(decryptString(-1789891920 - -23440, -1789891920 - -6778, stringKey) + serverName)
    // The host id is the IDE home path, and serverName is the positional argument checked above.
    val sshLinkConnectionDetails = SshLinkConnectionDetails(hostId, serverName, sshHost, sshLinkPort, sshUser)
    val joinLink = sshLinkConnectionDetails.toParams().let { RemoteDevProtocolUtil.createHttpUrl(it) }
    logger.info(decryptString(-1789891920 - -23447, -1789891920 - -(-28427).toChar().code, stringKey) + joinLink)
    // Both links are built from the same parameters, so they describe the same host, user and
    // port.
    val gatewayLink = sshLinkConnectionDetails.toParams().let { RemoteDevProtocolUtil.createGatewayUrl(it) }
    logger.info(decryptString(-1789891920 - -23446, -1789891920 - -16505, stringKey) + gatewayLink)
    // Project info is created before the links are printed.
    UnattendedHostProjectInfoProvider.getInstance(connectionDetails.project).createProjectInfo(joinLink, gatewayLink)
    prettyPrintLinks(remoteDevLink, joinLink, gatewayLink, userFacingWarnings)

    // Failures while writing status are only logged as warnings; the command still returns OK.
    try {
      val perProjectStatus = UnattendedStatusUtil.getStatus(arrayOf(connectionDetails.project))
      perProjectStatus.projects?.firstOrNull()?.dateLastOpened = System.currentTimeMillis()
      require(perProjectStatus.projects!!.isNotEmpty()) { decryptString(-1789891920 - -23445, -1789891920 - -11379, stringKey) }
      val statusDir = Paths.get(System.getProperty(decryptString(-1789891920 - -23444, -1789891920 - -26504, stringKey)))
      val primaryStatusFile = statusDir.resolve(decryptString(-1789891920 - -23499, -1789891920 - -23934, stringKey)).resolve(pid.toString())
      val secondaryStatusFile = statusDir.resolve(decryptString(-1789891920 - -23498, 1789891920 - 22080, stringKey)).resolve(pid.toString())
      // Both files receive the same JSON; a file that already exists is kept and its content
      // replaced.
      val paths = listOf(primaryStatusFile, secondaryStatusFile)
      for (path in paths) {
        try {
          path.createFile()
        }
        catch (e: FileAlreadyExistsException) {
          // an existing file is overwritten below
        }
        catch (e: java.nio.file.FileAlreadyExistsException) {
          // an existing file is overwritten below
        }
        path.write(perProjectStatus.toJson())
      }
      // Only the primary file is registered for deletion when the project's lifetime ends.
      connectionDetails.project.lifetime.onTerminationIfAlive { primaryStatusFile.toFile().delete() }
    }
    catch (t: Throwable) {
      logger.warn(decryptString(-1789891920 - -23503, 1789891920 - 8634, stringKey), t)
    }

    return CompletableFuture.completedFuture(CliResult.OK)
  }

  /**
   * Returns the host for the SSH link: the explicit option if present, otherwise a detected
   * address plus a warning, otherwise a fixed fallback text.
   */
  private fun getSshLinkHost(cliResult: CommandLine): OptionWithError {
    val stringKey = 120495612218092L.toInt()
    val hostName = cliResult.getOptionValue(decryptString(-304737750 - -6557, 304737750 - 27024, stringKey))
    var error: String? = null
    val result: String? = try {
      if (hostName != null) {
        // This return leaves the function directly from inside the try, with no error attached.
        return OptionWithError(hostName)
      }
      else {
        // If detection throws, error is never assigned, so no user-facing warning is added; the
        // failure is only logged.
        val sshHostAddress = getSshHostAddress()
        error = decryptString(-304737750 - -6556, 304737750 - 12499, stringKey) + sshHostAddress +
                decryptString(-304737750 - -6559, -304737750 - -26861, stringKey)
        logger.warn(error)
        sshHostAddress
      }
    }
    catch (e: IllegalStateException) {
      logger.warn(decryptString(-304737750 - -6558, -304737750 - -22226, stringKey) + e.message)
      null
    }
    catch (t: Throwable) {
      logger.error(decryptString(-304737750 - -6561, 304737750 - 22172, stringKey), t)
      null
    }
    // A null result, from either exception branch, is replaced by a fixed decrypted text.
    return OptionWithError(result ?: decryptString(-304737750 - -6560, 304737750 - 5241, stringKey), error)
  }

  /**
   * Mirrors getSshLinkHost for the user name: explicit option, detected user with a warning, or a
   * fixed fallback text after a logged failure.
   */
  private fun getSshLinkUser(cliResult: CommandLine): OptionWithError {
    val stringKey = 2971835408864L.toInt()
    val userName = cliResult.getOptionValue(decryptString(281931570 + 20879, 281931570 + 27167, stringKey))
    var error: String? = null
    val result: String? = try {
      if (userName != null) {
        return OptionWithError(userName)
      }
      else {
        val sshHostUser = getUserName()
        error = decryptString(281931570 + 20878, 281931570 + 29165, stringKey) + sshHostUser +
                decryptString(281931570 + 20881, 281931570 + 15485, stringKey)
        logger.warn(error)
        sshHostUser
      }
    }
    catch (e: IllegalStateException) {
      logger.warn(decryptString(281931570 + 20880, -281931570 + -(-28627).toChar().code, stringKey) + e.message)
      null
    }
    catch (t: Throwable) {
      logger.error(decryptString(281931570 + 20907, 281931570 + 16536, stringKey), t)
      null
    }
    return OptionWithError(result ?: decryptString(281931570 + 20906, 281931570 + 22394, stringKey), error)
  }
}
