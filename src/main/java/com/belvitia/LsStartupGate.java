/*
 * Runs a one-shot hide callback once a completion future finishes, or after 10 s if it never does.
 * launch schedules the timeout through the caller's Timer and registers a completion handler. Both
 * routes run the same attempt Runnable on the given executor, and an AtomicBoolean lets only the
 * first one through.
 */
package com.belvitia;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Runs `hide` when the completion future completes, or after a fixed
 * fail-open bound (10 s), whichever comes first. `hide` runs at most
 * once and only while `isCurrent` still holds.
 */
public final class LsStartupGate {
  private LsStartupGate() {}

  /**
   * schedule returns a Runnable that launch calls to cancel the timeout once the future completes.
   */
  public interface Timer {
    Runnable schedule(Runnable task, long delayMillis);
  }

  /** Starts the hide watchdog for a completion future. */
  public static void launch(
      CompletableFuture<Boolean> completion,
      Executor executor,
      Timer timer,
      BooleanSupplier isCurrent,
      Runnable hide) {
    AtomicBoolean consumed = new AtomicBoolean(false);
    Runnable attempt = () -> {
      // compareAndSet runs before isCurrent. Whichever route arrives first uses up the gate even
      // when isCurrent is false at that moment, and hide then never runs.
      if (consumed.compareAndSet(false, true) && isCurrent.getAsBoolean()) {
        hide.run();
      }
    };
    Runnable cancelTimer = timer.schedule(
        () -> executor.execute(attempt), 10000L);
    // Fires on both normal and exceptional completion and ignores the Boolean, so a future that
    // completes with false still hides.
    completion.whenComplete(
        (ok, ex) -> executor.execute(
            () -> {
              cancelTimer.run();
              attempt.run();
            }));
  }
}
