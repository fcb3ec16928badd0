// Stand-in for the IDE (the host that loads this plug-in): an example start that does the host's part and no more.
// It opens the project folders given before "--", serves the registered HTTP request handlers on a loopback port,
// then runs the registered starter whose command name is the first argument after "--" and prints its result.
package com.intellij.idea

import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.project.ProjectManager
import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInitializer
import io.netty.channel.MultiThreadIoEventLoopGroup
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.channel.nio.NioIoHandler
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpServerCodec
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.QueryStringDecoder
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Paths
import javax.xml.parsers.DocumentBuilderFactory
import org.jetbrains.ide.HttpRequestHandler
import org.jetbrains.io.send
import org.w3c.dom.Element

fun main(args: Array<String>) {
  val separator = args.indexOf("--")
  require(separator >= 0) { "Usage: <project folder>... -- <command> [arguments]" }
  args.take(separator).forEach { ProjectManager.getInstance().openProject(Paths.get(it)) }

  // Like the IDE, the host creates a handler when the first request comes
  val handlers = lazy { registered<HttpRequestHandler>("httpRequestHandler") }
  println("Built-in web server: http://localhost:${serve(handlers)}/")

  val commandLine = args.drop(separator + 1)
  val starter = registered<ApplicationStarter>("appStarter").first { it.getCommandName() == commandLine.first() }
  println(starter.processExternalCommandLineAsync(commandLine, System.getProperty("user.dir")).get())
}

// Instances of the classes that META-INF/plugin.xml registers under the extension tag
private inline fun <reified T> registered(tag: String): List<T> {
  val loader = Thread.currentThread().contextClassLoader
  val nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
    .parse(loader.getResourceAsStream("META-INF/plugin.xml")).getElementsByTagName(tag)
  return (0 until nodes.length).map {
    Class.forName((nodes.item(it) as Element).getAttribute("implementation"), true, loader).getDeclaredConstructor().newInstance() as T
  }
}

private fun serve(handlers: Lazy<List<HttpRequestHandler>>): Int {
  val bootstrap = ServerBootstrap()
    .group(MultiThreadIoEventLoopGroup(NioIoHandler.newFactory()))
    .channel(NioServerSocketChannel::class.java)
    .childHandler(object : ChannelInitializer<SocketChannel>() {
      override fun initChannel(channel: SocketChannel) {
        channel.pipeline().addLast(HttpServerCodec(), HttpObjectAggregator(1 shl 20), object : SimpleChannelInboundHandler<FullHttpRequest>() {
          override fun channelRead0(context: ChannelHandlerContext, request: FullHttpRequest) {
            val handler = handlers.value.firstOrNull { it.isSupported(request) }
            val status = when {
              handler == null -> HttpResponseStatus.NOT_FOUND
              !handler.isAccessible(request) -> HttpResponseStatus.FORBIDDEN
              handler.process(QueryStringDecoder(request.uri()), request, context) -> return
              else -> HttpResponseStatus.NOT_FOUND
            }
            DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status).send(context.channel(), request)
          }
        })
      }
    })
  return (bootstrap.bind(InetAddress.getLoopbackAddress(), 0).sync().channel().localAddress() as InetSocketAddress).port
}
