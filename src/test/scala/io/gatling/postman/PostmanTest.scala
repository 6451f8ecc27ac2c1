/*
 * JUnit tests covering three things: how the protocol is built from exports, full request runs
 * against a local HttpServer, and the user limit, checked in a child JVM. Both queues collect
 * results across the two run calls made within one test. JUnit makes a new instance for each test,
 * so the queues start empty each time.
 */
package io.gatling.postman

import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentLinkedQueue

import scala.jdk.CollectionConverters._

import io.gatling.core.config.GatlingConfiguration
import io.gatling.postman.PostmanExample.export
import io.gatling.postman.protocol.PostmanProtocolBuilder
import io.gatling.postman.protocol.PostmanProtocol.{ Collection, PostmanProtocolKey }

import com.sun.net.httpserver.HttpServer
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

final class PostmanTest {

  private val configuration = new GatlingConfiguration
  /**
   * A Scala multi-val evaluates the right side once per name, so these are two separate queues.
   * They must be concurrent because the server's handler thread adds to them.
   */
  private val received, reached = new ConcurrentLinkedQueue[String]

  @Test def protocolFromExportsAndItsKey(): Unit = {
    // Id "a" appears twice, and the later export (index 2) wins, as the next assertion shows.
    val exports = Seq("a", "b", "a").zipWithIndex.map { case (id, i) => export("id" -> id, "collection" -> s"$i", "environment" -> "", "globals" -> "") }
    val protocol = PostmanProtocolBuilder(configuration, exports.asJava).protocol
    assertEquals(Map("a" -> Collection("2", "", ""), "b" -> Collection("1", "", "")), protocol.collections)
    assertFalse(protocol.httpProtocol.caching)
    // An export without collection, environment and globals must fail with a NullPointerException.
    assertThrows(classOf[NullPointerException], () => PostmanProtocolBuilder(configuration, List(export("id" -> "a")).asJava).protocol)
    val newComponents = PostmanProtocolKey.newComponents(null)
    // One factory, given the default protocol and the built one, must share the same HTTP
    // components and pass through their start and exit hooks.
    val (a, b) = (newComponents(PostmanProtocolKey.defaultProtocolValue(configuration)), newComponents(protocol))
    assertTrue(a.postmanProtocol.collections.isEmpty)
    assertSame(a.httpComponents, b.httpComponents)
    assertEquals((a.httpComponents.onStart, a.httpComponents.onExit), (a.onStart, a.onExit))
  }

  private def run(baseUrl: Int => String): Unit = {
    // Port 0 lets the OS pick a free port, which is then inserted into baseUrl.
    val server = HttpServer.create(new InetSocketAddress("localhost", 0), 0)
    server.createContext("/", exchange => {
      // get returns the header's value list, or null when the header is absent, hence
      // `[postman-example]` or `null` in the expected strings.
      val request = s"${exchange.getRequestMethod} ${exchange.getRequestURI} ${exchange.getRequestHeaders.get("X-Agent")}"
      received.add(s"$request ${new String(exchange.getRequestBody.readAllBytes)}")
      // A length of -1 means the 204 response has no body.
      exchange.sendResponseHeaders(204, -1)
    })
    server.start()
    // `agent` is disabled here, so it cannot override anything, and the fed `user` replaces `e`.
    val environment = s"""{"values":[{"key":"baseUrl","value":"${baseUrl(server.getAddress.getPort)}"},{"key":"user","value":"e"},
      {"key":"agent","value":"e","enabled":false}]}"""
    PostmanExample.run(environment, 2, session => reached.add(s"${session.userId} ${session.attributes.get("user")}"))
    server.stop(0)
  }

  @Test def sendsResolvedRequestsAndSkipsInvalidUrls(): Unit = {
    run(port => s"http://localhost:$port")
    // With no protocol in the URL, both requests fail, nothing reaches the server, and the unfed
    // sessions reach exit without `user`.
    run(_ => "nowhere")
    assertEquals(Seq("alice", "bob").flatMap(user => Seq(s"GET /?user=$user [postman-example] ", s"POST /users null $user")), received.asScala.toSeq)
    assertEquals(Seq("1 Some(alice)", "2 Some(bob)", "1 None", "2 None"), reached.asScala.toSeq)
  }

  @Test def trialNoticeOnceAndSixthUserEndsTheProcess(): Unit = {
    // Starts the same java binary with the same classpath, running PostmanExample with the given
    // user count, and merges stderr into stdout.
    def start(users: Int) = new ProcessBuilder(ProcessHandle.current.info.command.get, "-cp", System.getProperty("java.class.path"),
      "io.gatling.postman.PostmanExample", s"$users").redirectErrorStream(true).start()
    val five = start(5)
    assertEquals(1, "TRIAL".r.findAllIn(new String(five.getInputStream.readAllBytes)).size)
    assertEquals(0, five.waitFor())
    // A sixth user must make the child exit with status 1.
    assertEquals(1, start(6).waitFor())
  }
}
