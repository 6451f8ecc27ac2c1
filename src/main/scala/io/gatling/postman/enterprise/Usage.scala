/*
 * Caps plugin usage: onInit logs a notice once, and onExecute records distinct user ids, exiting
 * the JVM with status 1 beyond five ids or 300000 ms after a call that leaves one id recorded.
 */
package io.gatling.postman.enterprise

import java.util.{ HashSet, Timer, TimerTask }
import java.util.concurrent.atomic.AtomicBoolean

object Usage {
  private val initialized = new AtomicBoolean
  private val users = new HashSet[Long]
  /**
   * A daemon timer, so a pending exit task does not by itself keep the JVM running.
   */
  private val timer = new Timer(true)

  def onInit(log: String => Unit): Unit =
    if (initialized.compareAndSet(false, true)) {
      log("GATLING POSTMAN TRIAL VERSION: POSTMAN plugin usage is limited, test will shut down when exceeding 5 virtual users or 5 minutes duration. Unlimited usage available on Gatling Enterprise: https://gatling.io/enterprise/.")
    }

  def onExecute(userId: Long): Unit = synchronized {
    users.add(userId)
    val count: Int = users.size
    if (count > 5) {
      System.exit(1)
    }
    if (count == 1) {
      timer.schedule(new TimerTask {
        def run(): Unit = System.exit(1)
      }, 300000)
    }
  }
}
