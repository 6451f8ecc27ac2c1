/*
 * Holds a Postman request as a session expression plus shared HTTP config, and builds a Gatling
 * HttpRequest from them on each call.
 */
package io.gatling.postman.action

import io.gatling.commons.validation.Validation
import io.gatling.core.session.{Expression, Session}
import io.gatling.http.client.Request
import io.gatling.http.request.{HttpRequest, HttpRequestConfig}

final case class PostmanRequestDef(
    requestName: Expression[String],
    clientRequest: Expression[(Request, Session)],
    requestConfig: HttpRequestConfig
) {
  def build(session: Session): Validation[(HttpRequest, Session)] =
    // The HttpRequest takes its name from the built client request, not from requestName, and is
    // paired with the session the expression returned.
    clientRequest(session).map { case (request, newSession) =>
      HttpRequest(
        requestName = request.getName,
        clientRequest = request,
        requestConfig = requestConfig
      ) -> newSession
    }
}
