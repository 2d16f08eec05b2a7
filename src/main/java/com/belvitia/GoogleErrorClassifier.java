/*
 * Decides whether a Credential Manager cancellation message means the user closed the sheet;
 * GoogleAuthModule uses the answer to choose between CANCELLED and its fallback. isUserDismissal
 * lowercases the message with Locale.ROOT and checks the veto list before the dismissal list, so a
 * message that matches both counts as a failure.
 */
package com.belvitia;

import java.util.Locale;

/**
 * Classifies Credential Manager cancellation messages as either a user
 * dismissal or an ordinary failure.
 */
public final class GoogleErrorClassifier {
  private GoogleErrorClassifier() {}

  // Messages containing any of these are failures, never dismissals.
  private static final String[] KNOWN_FAILURE_MARKERS = {
    "reauth failed", "account reauth",
  };

  // Substrings that mark a user dismissal; matched case-insensitively,
  // with both "cancelled" and "canceled" spellings.
  private static final String[] DISMISSAL_MARKERS = {
    "cancelled by user",
    "canceled by user",
    "user canceled",
    "user cancelled",
    "activity cancelled",
    "activity canceled",
  };

  /**
   * Returns true when the message describes a user dismissal.
   * Null returns false; known-failure markers veto (false); otherwise
   * true only if a dismissal marker is present.
   */
  public static boolean isUserDismissal(String reason) {
    if (reason == null) {
      return false;
    }
    String normalized = reason.toLowerCase(Locale.ROOT);
    // For example, "User cancelled: account reauth failed" contains "reauth failed" and returns
    // false, even though "user cancelled" also matches.
    for (String marker : KNOWN_FAILURE_MARKERS) {
      if (normalized.contains(marker)) {
        return false;
      }
    }
    for (String marker : DISMISSAL_MARKERS) {
      if (normalized.contains(marker)) {
        return true;
      }
    }
    return false;
  }

}
