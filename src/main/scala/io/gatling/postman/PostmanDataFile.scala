/*
 * Pulls the next record from a Gatling feeder and returns it wrapped as a Java map.
 */
package io.gatling.postman

import io.gatling.core.feeder.Feeder

import java.util

object PostmanDataFile {
  import scala.jdk.CollectionConverters._

  def feed(feeder: Feeder[Any]): util.Map[String, Any] = {
    feeder.next().asJava
  }
}
