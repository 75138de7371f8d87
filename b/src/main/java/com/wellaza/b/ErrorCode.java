/*
 * Two failure kinds that ErrorReporter either throws or prints with a message.
 */
package com.wellaza.b;

enum ErrorCode {
  INTERNAL_FAILURE,
  NOT_LICENSED
}
