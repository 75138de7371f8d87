package com.wellaza.b;

final class ErrorReporter {
  private ErrorReporter() {
  }

  // An internal failure cannot be recovered from, so it ends the evaluation.
  static void report(final ErrorCode code, final String message,
      final int detail1, final int detail2) {
    throw new IllegalStateException(code + " " + message + " (" + detail1 + ", " + detail2 + ")");
  }

  // Reports the condition and lets the caller go on.
  static void reportMessage(final ErrorCode code, final String message) {
    System.err.println(code + " " + message);
  }
}
