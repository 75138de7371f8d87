package com.wellaza.b;

// One entry of the evaluation stack: a TokenType code and its value.
final class StackSlot {
  int type;
  Object value;
}
