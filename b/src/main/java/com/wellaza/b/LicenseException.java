/*
 * Unchecked exception whose message is the name of a LicenseError.
 */
package com.wellaza.b;

public final class LicenseException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  LicenseException(final LicenseError error) {
    super(error.name());
  }
}
