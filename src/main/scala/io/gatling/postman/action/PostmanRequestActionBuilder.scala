/*
 * Builds an action that sends one named request from an exported Postman collection. At build time
 * it looks up the export by id, parses its collection, globals and environment JSON, merges their
 * enabled variables and finds the request by name among the nested items. At run time, for each
 * session, it may first add one record from the data file to the session, then fills `{{key}}`
 * placeholders in the URL, headers and body. The finished definition goes to a
 * PostmanRequestAction together with the HTTP transaction executor.
 */
package io.gatling.postman.action

import java.net.URL

import scala.jdk.CollectionConverters._
import scala.util.Try

import io.gatling.commons.validation.{ Failure, Success }
import io.gatling.core.action.Action
import io.gatling.core.action.builder.ActionBuilder
import io.gatling.core.feeder.Feeder
import io.gatling.core.structure.ScenarioContext
import io.gatling.http.client.Request
import io.gatling.http.request.HttpRequestConfig
import io.gatling.postman.PostmanDataFile
import io.gatling.postman.enterprise.Usage
import io.gatling.postman.protocol.PostmanProtocol

import com.fasterxml.jackson.databind.{ JsonNode, ObjectMapper }

final case class PostmanRequestActionBuilder(collectionId: String, requestName: String, dataFile: Option[Feeder[Any]] = None)
    extends ActionBuilder {

  override def build(ctx: ScenarioContext, next: Action): Action = {
    val components = ctx.protocolComponentsRegistry.components(PostmanProtocol.PostmanProtocolKey)
    // This runs on every build, yet the test expects its trial notice to be printed only once per
    // JVM.
    Usage.onInit(println)
    // Map apply, so an unknown collection id throws here at build time.
    val exported = components.postmanProtocol.collections(collectionId)
    def json(export: String): JsonNode = new ObjectMapper().readTree(export)
    // An entry is dropped only when `enabled` is false or `disabled` is true, since missing fields
    // default to enabled and not disabled. For example,
    // `{"key":"agent","value":"e","enabled":false}` is skipped.
    def pairs(entries: JsonNode) = entries.asScala
      .filter(entry => entry.path("enabled").asBoolean(true) && !entry.path("disabled").asBoolean)
      .map(entry => entry.path("key").asText -> entry.path("value").asText)
    // Walks depth-first: each item comes before its children, and its children come before its
    // later siblings, so the first name match in document order wins.
    def items(node: JsonNode): Iterator[JsonNode] = node.path("item").asScala.iterator.flatMap(item => Iterator(item) ++ items(item))

    val collection = json(exported.collection)
    // toMap keeps the last value for a key, so environment beats collection variables, which beat
    // globals.
    val variables = (pairs(json(exported.globals).path("values")) ++ pairs(collection.path("variable")) ++
      pairs(json(exported.environment).path("values"))).toMap
    // A missing request name fails the build with a RuntimeException.
    val request = items(collection)
      .find(_.path("name").asText == requestName)
      .getOrElse(sys.error(s"No request named $requestName"))
      .path("request")
    val url = request.path("url")
    val headers = pairs(request.path("header")).toSeq
    // Only raw bodies are sent; any other mode gives an empty body.
    val body = if (request.path("body").path("mode").asText == "raw") request.path("body").path("raw").asText else ""

    val requestDef = PostmanRequestDef(
      _ => Success(requestName),
      session => {
        // Fed values overwrite session attributes of the same name, and the fed session is what
        // moves on to the next action.
        val fed = dataFile.fold(session)(feeder => session.copy(attributes = session.attributes ++ PostmanDataFile.feed(feeder).asScala))
        // Session attributes override variables. Each key is replaced in one pass, so
        // `{{baseUrl}}/?user={{user}}` with a fed user of alice becomes `<baseUrl>/?user=alice`.
        def resolve(text: String) = (variables ++ fed.attributes).foldLeft(text) { case (resolved, (key, value)) => resolved.replace(s"{{$key}}", s"$value") }
        // A URL given as an object uses its raw field; a plain string URL falls back to its own
        // text. Text without a protocol, such as `nowhere`, throws here and becomes a Failure
        // carrying the exception text.
        Try(new URL(resolve(url.path("raw").asText(url.asText))).toURI).fold(
          e => Failure(e.toString),
          uri => Success(Request(requestName, request.path("method").asText("GET"), uri, headers.map { case (k, v) => k -> resolve(v) }, resolve(body)) -> fed)
        )
      },
      new HttpRequestConfig
    )
    new PostmanRequestAction(requestDef, components.httpComponents.httpTxExecutor, ctx.coreComponents, next)
  }
}
