/*
 * Public licence failure code; LicenseException uses its name as message.
 */
package com.wellaza.b;

public enum LicenseError {
  LDK_ERR_INVALID_LICENSE_KEY
}
