// Stand-in for the IDE's API (the host that loads this plug-in): the running application.
package com.intellij.util

import com.intellij.openapi.application.Application

val application: Application by lazy { Application() }
