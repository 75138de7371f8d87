package com.wellaza.b;

// Codes start above every byte value, since punctuation characters are token types themselves.
// HEXL to STRINGL are the literals a function takes as arguments.
enum TokenType {
  HEXL(256),
  DATEL(257),
  FLOATL(258),
  INTL(259),
  STRINGL(260),
  IDENL(261),
  BOOLL(262),
  ENDL(263);

  private final int code;

  TokenType(final int code) {
    this.code = code;
  }

  int getCode() {
    return code;
  }
}
