// Stand-in for the IDE's API (the host that loads this plug-in): a handler of its built-in web server.
package org.jetbrains.ide

import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.QueryStringDecoder

abstract class HttpRequestHandler {
  abstract fun isSupported(request: FullHttpRequest): Boolean

  abstract fun isAccessible(request: HttpRequest): Boolean

  abstract fun process(urlDecoder: QueryStringDecoder, request: FullHttpRequest, context: ChannelHandlerContext): Boolean
}
