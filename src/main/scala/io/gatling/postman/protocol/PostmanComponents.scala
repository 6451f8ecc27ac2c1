package io.gatling.postman.protocol

import io.gatling.core.protocol.ProtocolComponents
import io.gatling.core.session.Session
import io.gatling.http.protocol.HttpComponents

/**
 * It's the components that will actually be used at runtime.
 *
 * @param httpComponents the HttpComponents instance in charge of the actual HTTP
 */
final class PostmanComponents(val postmanProtocol: PostmanProtocol, val httpComponents: HttpComponents)
    extends ProtocolComponents {

  /**
   * Delegates to the HTTP components.
   *
   * @return a Session transformation that'll be executed when the Session is first created
   */
  override def onStart: Session => Session = httpComponents.onStart

  /**
   * Delegates to the HTTP components.
   *
   * @return a Session transformation that'll be executed when the Session is shut down
   */
  override def onExit: Session => Unit = httpComponents.onExit
}
