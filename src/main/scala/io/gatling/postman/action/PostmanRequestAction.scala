/*
 * Gatling action that turns a PostmanRequestDef into an HTTP transaction each time a virtual user
 * reaches it. sendRequest builds the request and an updated session from the incoming session,
 * passes the user's id to Usage, then hands the executor an HttpTx that carries the updated
 * session and the next action.
 */
package io.gatling.postman.action

import io.gatling.commons.util.Clock
import io.gatling.commons.validation.Validation
import io.gatling.core.CoreComponents
import io.gatling.core.action.{Action, RequestAction}
import io.gatling.core.session.{Expression, Session}
import io.gatling.core.stats.StatsEngine
import io.gatling.core.util.NameGen
import io.gatling.http.engine.tx.{HttpTx, HttpTxExecutor}
import io.gatling.postman.enterprise.Usage

final class PostmanRequestAction(
    postmanRequestDef: PostmanRequestDef,
    httpTxExecutor: HttpTxExecutor,
    coreComponents: CoreComponents,
    val next: Action
) extends RequestAction
    with NameGen {
  override def clock: Clock = coreComponents.clock

  override val name: String = genName("postmanRequest")

  override def requestName: Expression[String] = postmanRequestDef.requestName

  override def statsEngine: StatsEngine = coreComponents.statsEngine

  override def sendRequest(
      session: Session
  ): Validation[Unit] = {
    // If building fails, the failed Validation is returned as is, so neither Usage nor the
    // executor is called.
    postmanRequestDef
      .build(session)
      .map { case (httpRequest, newSession) =>
        Usage.onExecute(newSession.userId)
        val tx = HttpTx(
          newSession,
          httpRequest,
          next,
          None,
          0
        )
        httpTxExecutor.execute(tx)
      }
  }
}
