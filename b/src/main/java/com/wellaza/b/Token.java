package com.wellaza.b;

// One lexical unit of a licence: a TokenType code or a punctuation character, and its text.
final class Token {
  int type;
  Object value;

  Token copy() {
    final Token token = new Token();
    token.type = type;
    token.value = value;
    return token;
  }
}
