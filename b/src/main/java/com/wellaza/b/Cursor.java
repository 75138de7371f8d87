package com.wellaza.b;

// A position that a parse step moves forward for its caller.
final class Cursor<T> {
  T value;

  Cursor(final T value) {
    this.value = value;
  }
}
