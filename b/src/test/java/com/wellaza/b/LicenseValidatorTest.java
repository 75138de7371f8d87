/*
 * Checks LicenseValidator from outside: a licence lacking its header leaves every parsed field
 * unset, field lengths stop at a zero byte, and the machine address list is handed out as a copy.
 */
package com.wellaza.b;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class LicenseValidatorTest {

  @Test
  void licenceWithoutItsHeaderSetsNoField() {
    final LicenseValidator validator = new LicenseValidator();

    validator.validate("\"header\" product\0".getBytes());

    assertTrue(validator.getMachineIds().isEmpty());
    assertNull(validator.getProductBytes());
    assertNull(validator.getExpiryBytes());
    assertNull(validator.getFirstIdentifier());
  }

  @Test
  void fieldsEndAtTheFirstZeroOrTheBuffer() {
    final byte[] field = "ab\0cd".getBytes();

    assertEquals(2, LicenseValidator.nullTerminatedLength(field, 0));
    // From offset 3 the field "cd" has no zero, so it ends with the buffer: length 2.
    assertEquals(2, LicenseValidator.nullTerminatedLength(field, 3));
    // Offset 2 is the zero itself, so the field is empty.
    assertEquals(0, LicenseValidator.nullTerminatedLength(field, 2));
  }

  @Test
  void machineAddressesAreHandedOutAsCopies() {
    final List<String> first = LicenseValidator.getMacAddresses();
    first.add("changed");

    // The added element must not reach the next call's list.
    assertEquals(first.size() - 1, LicenseValidator.getMacAddresses().size());
  }
}
