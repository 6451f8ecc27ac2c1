// A plain stand-in of the host engine's API, written from the plugin's callers.

package io.gatling

package commons {
  package util { final class Clock }

  package object validation {
    /**
     * Validation here is an alias for Either, with Success and Failure being Right and Left; in
     * Gatling, Validation is its own sealed type with separate Success and Failure classes.
     */
    type Validation[+T] = Either[String, T]
    val Success = Right
    val Failure = Left
  }
}

package core {
  import commons.util.Clock
  import commons.validation.Validation
  import config.GatlingConfiguration
  import session.{ Expression, Session }
  import stats.StatsEngine

  final case class CoreComponents(configuration: GatlingConfiguration, clock: Clock = new Clock, statsEngine: StatsEngine = new StatsEngine)

  package config { final class GatlingConfiguration }
  package stats { final class StatsEngine }
  package object feeder { type Feeder[T] = Iterator[Map[String, T]] }
  package object session { type Expression[T] = Session => Validation[T] }
  package session { final case class Session(userId: Long, attributes: Map[String, Any] = Map.empty) }
  package structure { final case class ScenarioContext(coreComponents: CoreComponents, protocolComponentsRegistry: protocol.ProtocolComponentsRegistry) }

  package util { trait NameGen { def genName(base: String): String = s"$base-${java.util.UUID.randomUUID}" } }

  package action {
    trait Action {
      def name: String
      def execute(session: Session): Unit
    }

    trait RequestAction extends Action {
      def clock: Clock
      def statsEngine: StatsEngine
      def requestName: Expression[String]
      def sendRequest(session: Session): Validation[Unit]
      def next: Action

      /**
       * On failure this stub only prints and moves on to next; Gatling's RequestAction also logs a
       * request crash to its stats engine.
       */
      override def execute(session: Session): Unit = sendRequest(session).left.foreach { message =>
        println(s"$name: $message")
        next.execute(session)
      }
    }

    package builder { trait ActionBuilder { def build(ctx: structure.ScenarioContext, next: Action): Action } }
  }

  package protocol {
    trait Protocol

    trait ProtocolKey[P, C] {
      def protocolClass: Class[Protocol]
      def defaultProtocolValue(configuration: GatlingConfiguration): P
      def newComponents(coreComponents: CoreComponents): P => C
    }

    trait ProtocolComponents {
      def onStart: Session => Session
      def onExit: Session => Unit
    }

    final class ProtocolComponentsRegistry(coreComponents: CoreComponents, protocols: Seq[Protocol]) {
      private val made = collection.mutable.Map.empty[ProtocolKey[_, _], Any]

      def components[P, C](key: ProtocolKey[P, C]): C = {
        val protocol = protocols.find(key.protocolClass.isInstance).fold(key.defaultProtocolValue(coreComponents.configuration))(_.asInstanceOf[P])
        made.getOrElseUpdate(key, key.newComponents(coreComponents)(protocol)).asInstanceOf[C]
      }
    }
  }
}

package http {
  import java.net.http.{ HttpClient, HttpRequest => JdkRequest, HttpResponse }

  import core.CoreComponents
  import core.action.Action
  import core.config.GatlingConfiguration
  import core.protocol.{ Protocol, ProtocolComponents }
  import core.session.Session
  import engine.tx.HttpTxExecutor
  import request.HttpRequest

  package client { final case class Request(getName: String, method: String, uri: java.net.URI, headers: Seq[(String, String)], body: String) }

  package request {
    final class HttpRequestConfig
    final case class HttpRequest(requestName: String, clientRequest: client.Request, requestConfig: HttpRequestConfig)
  }

  package protocol {
    final case class HttpProtocol(configuration: GatlingConfiguration, caching: Boolean = true) extends Protocol

    object HttpProtocol {
      object HttpProtocolKey {
        def newComponents(coreComponents: CoreComponents): HttpProtocol => HttpComponents = Function.const(new HttpComponents(new HttpTxExecutor))
      }
    }

    final class HttpComponents(val httpTxExecutor: HttpTxExecutor) extends ProtocolComponents {
      override val onStart: Session => Session = identity
      override val onExit: Session => Unit = _ => ()
    }

    final case class HttpProtocolBuilder(configuration: GatlingConfiguration, caching: Boolean = true) {
      def disableCaching: HttpProtocolBuilder = copy(caching = false)
      def protocol: HttpProtocol = HttpProtocol(configuration, caching)
    }
  }

  package engine.tx {
    final case class HttpTx(session: Session, request: HttpRequest, next: Action, resourceTx: Option[HttpTx], redirectCount: Int)

    final class HttpTxExecutor {
      private val httpClient = HttpClient.newHttpClient()

      def execute(tx: HttpTx): Unit = {
        val request = tx.request.clientRequest
        val builder = JdkRequest.newBuilder(request.uri).method(request.method, JdkRequest.BodyPublishers.ofString(request.body))
        request.headers.foreach { case (key, value) => builder.header(key, value) }
        val outcome =
          // Sends synchronously through the JDK HttpClient and ignores the request config,
          // resource and redirect fields; Gatling's executor sends asynchronously through its own
          // client.
          try httpClient.send(builder.build(), HttpResponse.BodyHandlers.discarding()).statusCode.toString
          catch { case e: java.io.IOException => e.toString }
        println(s"${request.getName} ${request.method} ${request.uri} $outcome")
        tx.next.execute(tx.session)
      }
    }
  }
}
