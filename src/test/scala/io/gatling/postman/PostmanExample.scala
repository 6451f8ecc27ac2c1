/*
 * Test harness that builds a scenario by hand. It creates one export (resource files plus a given
 * environment), registers the Postman protocol and chains Home, then Page, then an exit action
 * that runs the protocol's exit hook and then the callback. Each user session passes through the
 * start hook before it runs Home.
 */
package io.gatling.postman

import scala.io.Source
import scala.jdk.CollectionConverters._

import io.gatling.core.CoreComponents
import io.gatling.core.action.Action
import io.gatling.core.config.GatlingConfiguration
import io.gatling.core.protocol.ProtocolComponentsRegistry
import io.gatling.core.session.Session
import io.gatling.core.structure.ScenarioContext
import io.gatling.postman.action.PostmanRequestActionBuilder
import io.gatling.postman.protocol.{ PostmanProtocol, PostmanProtocolBuilder }

import org.graalvm.polyglot.{ Context, Value }
import org.graalvm.polyglot.proxy.ProxyObject

object PostmanExample {

  /**
   * The export is exposed as a polyglot object whose members (id, collection, environment,
   * globals) the protocol builder reads.
   */
  def export(members: (String, AnyRef)*): Value = Context.create().asValue(ProxyObject.fromMap(members.toMap.asJava))

  def read(name: String): String = Source.fromResource(name).mkString

  def run(environment: String, users: Int, exited: Session => Unit): Unit = {
    val configuration = new GatlingConfiguration
    val coreComponents = CoreComponents(configuration)
    val exports = List(export("id" -> "example", "collection" -> read("collection.json"), "environment" -> environment, "globals" -> read("globals.json"))).asJava
    val ctx = ScenarioContext(coreComponents, new ProtocolComponentsRegistry(coreComponents, Seq(PostmanProtocolBuilder(configuration, exports).protocol)))
    val components = ctx.protocolComponentsRegistry.components(PostmanProtocol.PostmanProtocolKey)
    // Repeats users.csv forever and skips the header line on each pass, so the records run alice,
    // bob, alice and so on, each stored as attribute `user`.
    val feeder = Iterator.continually(read("users.csv").linesIterator.drop(1)).flatten.map(user => Map[String, Any]("user" -> user))
    val exit = new Action {
      override val name = "exit"
      override def execute(session: Session): Unit = {
        components.onExit(session)
        exited(session)
      }
    }
    val page = PostmanRequestActionBuilder("example", "Page").build(ctx, exit)
    // Only Home feeds; Page sees the fed `user` because Home passes its fed session on.
    val home = PostmanRequestActionBuilder("example", "Home", Some(feeder)).build(ctx, page)
    (1 to users).foreach(id => home.execute(components.onStart(Session(id))))
  }

  /**
   * Three users by default; the first argument overrides this, and a non-number throws.
   */
  def main(args: Array[String]): Unit = run(read("environment.json"), args.headOption.fold(3)(_.toInt), _ => ())
}
