/*
 * Holds an HTTP protocol builder and Postman collection exports, and turns them into a
 * PostmanProtocol by building the HTTP protocol and passing the exports on unchanged.
 */
package io.gatling.postman.protocol

import java.{ util => ju }

import io.gatling.core.config.GatlingConfiguration
import io.gatling.http.protocol.HttpProtocolBuilder

import org.graalvm.polyglot.Value

object PostmanProtocolBuilder {

  def apply(configuration: GatlingConfiguration, collectionExports: ju.List[Value]): PostmanProtocolBuilder = {
    // The default HTTP builder starts with caching disabled.
    val httpProtocolBuilder = HttpProtocolBuilder(configuration).disableCaching
    PostmanProtocolBuilder(httpProtocolBuilder, collectionExports)
  }
}

final case class PostmanProtocolBuilder(httpProtocolBuilder: HttpProtocolBuilder, collectionExports: ju.List[Value]) {

  def protocol: PostmanProtocol =
    PostmanProtocol(
      httpProtocol = httpProtocolBuilder.protocol,
      collectionExports = collectionExports
    )
}
