package com.wellaza.b;

import java.util.ArrayList;

// A name from a licence table with the values listed for it.
final class IdentifierEntry {
  byte[] name;
  ArrayList<byte[]> values;
}
