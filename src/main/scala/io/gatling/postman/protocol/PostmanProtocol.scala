/*
 * Carries an HTTP protocol and Postman collection exports to runtime. The key supplies a default
 * (a configuration-based HTTP protocol with no exports) and builds PostmanComponents by creating
 * HTTP components from the wrapped httpProtocol. Each export is read into a map keyed by its id
 * when the protocol is constructed.
 */
package io.gatling.postman.protocol

import java.{ util => ju }

import scala.jdk.CollectionConverters._

import io.gatling.core.CoreComponents
import io.gatling.core.config.GatlingConfiguration
import io.gatling.core.protocol.{ Protocol, ProtocolKey }
import io.gatling.http.protocol.HttpProtocol

import org.graalvm.polyglot.Value

object PostmanProtocol {

  val PostmanProtocolKey: ProtocolKey[PostmanProtocol, PostmanComponents] = {

    new ProtocolKey[PostmanProtocol, PostmanComponents] {

      // ProtocolKey wants Class[Protocol], and Class is invariant, so classOf[PostmanProtocol]
      // needs the cast.
      override def protocolClass: Class[Protocol] = classOf[PostmanProtocol].asInstanceOf[Class[Protocol]]

      override def defaultProtocolValue(configuration: GatlingConfiguration): PostmanProtocol =
        PostmanProtocol(HttpProtocol(configuration), ju.Collections.emptyList())

      override def newComponents(coreComponents: CoreComponents): PostmanProtocol => PostmanComponents = {

        // The HTTP component factory is built once here and reused for every PostmanProtocol the
        // returned function receives.
        val newHttpComponents = HttpProtocol.HttpProtocolKey.newComponents(coreComponents)

        postmanProtocol => {
          val httpComponents = newHttpComponents(postmanProtocol.httpProtocol)
          new PostmanComponents(postmanProtocol, httpComponents)
        }
      }
    }
  }

  def apply(httpProtocol: HttpProtocol, collectionExports: ju.List[Value]): PostmanProtocol =
    new PostmanProtocol(httpProtocol, collectionExports)

  final case class Collection(collection: String, environment: String, globals: String)
}

final class PostmanProtocol(val httpProtocol: HttpProtocol, collectionExports: ju.List[Value]) extends Protocol {

  /**
   * Every export needs string members id, collection, environment and globals; if two exports
   * share an id, toMap keeps the later one.
   */
  val collections: Map[String, PostmanProtocol.Collection] =
    collectionExports.asScala.map { collectionExport =>
      val id: String = collectionExport.getMember("id").asString
      val collection: String = collectionExport.getMember("collection").asString
      val environment: String = collectionExport.getMember("environment").asString
      val globals: String = collectionExport.getMember("globals").asString
      id -> PostmanProtocol.Collection(collection, environment, globals)
    }.toMap
}
