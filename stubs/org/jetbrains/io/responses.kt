// Stand-in for the IDE's API (the host that loads this plug-in): sending a response from its built-in web server.
package org.jetbrains.io

import io.netty.channel.Channel
import io.netty.channel.ChannelFutureListener
import io.netty.handler.codec.http.FullHttpResponse
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpResponse
import io.netty.handler.codec.http.HttpUtil

// Writes and flushes the response; the connection stays open only when the request asked to keep it alive.
fun HttpResponse.send(channel: Channel, request: HttpRequest?) {
  if (this is FullHttpResponse) {
    HttpUtil.setContentLength(this, content().readableBytes().toLong())
  }
  val keepAlive = request != null && HttpUtil.isKeepAlive(request)
  HttpUtil.setKeepAlive(this, keepAlive)
  val future = channel.writeAndFlush(this)
  if (!keepAlive) {
    future.addListener(ChannelFutureListener.CLOSE)
  }
}
