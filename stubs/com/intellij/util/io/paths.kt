// Stand-in for the IDE's API (the host that loads this plug-in): file helpers on Path.
package com.intellij.util.io

import java.nio.file.Files
import java.nio.file.Path

// Creates the missing parent folders, then the file; throws FileAlreadyExistsException when it exists.
fun Path.createFile(): Path {
  parent?.let { Files.createDirectories(it) }
  return Files.createFile(this)
}

fun Path.write(data: String): Path = Files.writeString(this, data)
