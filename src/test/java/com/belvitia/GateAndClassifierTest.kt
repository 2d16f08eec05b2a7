/*
 * Unit tests for two helpers that need no Android runtime: the classifier that decides whether a
 * sign-in error message means the user dismissed the sheet, and the startup gate that runs its
 * hide callback once, from a completion future or from a scheduled timeout, whichever comes first.
 * The gate runs inline and keeps the scheduled task, so each test fires the timeout by hand.
 */
package com.belvitia

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CompletableFuture

class GoogleErrorClassifierTest {
  @Test
  fun acceptsDismissalsInEitherSpellingAndCase() {
    for (message in listOf("Cancelled by user", "canceled by user.", "USER CANCELED", "[16] User cancelled the selector", "Activity cancelled", "activity canceled")) {
      assertTrue(message, GoogleErrorClassifier.isUserDismissal(message))
    }
  }

  @Test
  fun vetoesReauthFailuresAndRefusesOtherMessages() {
    // A reauth failure is never a dismissal, even when the message also says cancelled, and a bare
    // "cancelled" without "user" or "activity" is refused too.
    for (message in listOf(null, "", "User cancelled: account reauth failed", "Reauth failed, user canceled", "Account reauth required", "timeout", "cancelled")) {
      assertFalse(message, GoogleErrorClassifier.isUserDismissal(message))
    }
  }
}

class LsStartupGateTest {
  private var timeout: Runnable? = null
  private var timeoutCancelled = false
  private var hides = 0

  private fun gate(completion: CompletableFuture<Boolean>, current: () -> Boolean = { true }) {
    // Runnable::run makes the completion callback synchronous; the scheduler checks the 10 second
    // delay, keeps the task and returns a canceller that only records it was called.
    LsStartupGate.launch(completion, Runnable::run, { task, delay ->
      assertEquals(10_000L, delay)
      timeout = task
      Runnable { timeoutCancelled = true }
    }, current) { hides++ }
  }

  @Test
  fun completionHidesOnceAndCancelsTheTimeout() {
    val completion = CompletableFuture<Boolean>()
    gate(completion)
    assertEquals(0, hides)
    completion.complete(false)
    timeout!!.run()
    assertEquals(1, hides)
    assertTrue(timeoutCancelled)
  }

  @Test
  fun timeoutHidesWhenStartupNeverCompletes() {
    val completion = CompletableFuture<Boolean>()
    gate(completion)
    timeout!!.run()
    completion.completeExceptionally(IllegalStateException())
    assertEquals(1, hides)
  }

  @Test
  fun aGoneActivityUsesUpTheGate() {
    val completion = CompletableFuture<Boolean>()
    var current = false
    // current is false when completion fires, so the gate is spent without hiding, and the later
    // timeout still does nothing although current is true by then.
    gate(completion) { current }
    completion.complete(true)
    current = true
    timeout!!.run()
    assertEquals(0, hides)
  }

  @Test
  fun anExceptionalCompletionStillHides() {
    gate(CompletableFuture.failedFuture(IllegalStateException()))
    assertEquals(1, hides)
  }
}
