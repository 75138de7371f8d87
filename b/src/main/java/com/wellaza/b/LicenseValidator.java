/*
 * Checks a license held as a zero-terminated byte buffer and pulls named values out of it.
 * validate lexes a header string and a '.' and decodes the rest of the buffer in place. It then
 * parses an identifier table and a boolean expression whose calls are stored as a postfix token
 * list. evaluateTokens runs that list, and the called handlers fill the byte fields and machine-ID
 * set that the getters return as copies. Static helpers cover the reverse path: deriveMachineKey
 * gathers MAC address strings and mixKey scrambles them into text that decodeField can decode. The
 * cursor is shared by every parse step, and tokens and identifiers keep growing on an instance
 * across calls.
 */
package com.wellaza.b;

import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public final class LicenseValidator {
  /**
   * Upper-cased IDs added by storeMachineIds; duplicates collapse because it is a set.
   */
  private Set<String> machineIds;
  private static final int INITIAL_CAPACITY = 10;
  /**
   * Number of slots evaluateTokens preallocates for its value stack; pushes beyond it are reported
   * instead of stored.
   */
  private static final int MAX_STACK_SIZE = 1024;
  private byte[] productBytes;
  private byte[] customerBytes;
  private byte[] expiryBytes;
  private byte[] signatureBytes;
  private byte[] featureBytes;
  private static final int MAX_TOKEN_LENGTH = 255;
  private static final String EMPTY = "";
  /**
   * Postfix program built by addToken while parsing and read by evaluateTokens; nothing clears it,
   * so a second validate on the same instance appends to the first run's tokens.
   */
  private ArrayList<Token> tokens = new ArrayList<Token>();
  /**
   * Table entries addressed by position; findOrAddIdentifier returns these positions and
   * addIdentifierValue uses them.
   */
  private ArrayList<IdentifierEntry> identifiers = new ArrayList<IdentifierEntry>();
  /**
   * Receives the first 50 bytes of the header's string token.
   */
  private byte[] hashBuffer = new byte[50];

  public LicenseValidator() {
    machineIds = new HashSet<String>();
  }

  /**
   * Parsing fills tokens and identifiers as a side effect; the value returned is the one
   * evaluateTokens computes from whatever tokens were collected.
   */
  boolean validate(final byte[] licenseBytes) {
    parseLicense(licenseBytes, 0);

    return evaluateTokens();
  }

  Set<String> getMachineIds() {
    // A copy, so callers cannot change the validator's set.
    return new HashSet<String>(machineIds);
  }

  byte[] getProductBytes() {
    // Each getter returns null until the matching handler has run during evaluation, and otherwise
    // returns a fresh clone.
    final byte[] buf
        = (productBytes == null)
            ? null
            : (byte[]) productBytes.clone();
    return buf;
  }

  byte[] getCustomerBytes() {
    final byte[] buf
        = (customerBytes == null)
            ? null
            : (byte[]) customerBytes.clone();
    return buf;
  }

  byte[] getExpiryBytes() {
    final byte[] buf
        = (expiryBytes == null)
            ? null
            : (byte[]) expiryBytes.clone();
    return buf;
  }

  byte[] getSignatureBytes() {
    final byte[] buf
        = (signatureBytes == null)
            ? null
            : (byte[]) signatureBytes.clone();
    return buf;
  }

  /**
   * Returns a copy of the name of the first table entry, the one findOrAddIdentifier gave index 0.
   */
  byte[] getFirstIdentifier() {
    final byte[] buf
        = (identifiers.size() < 1
            || (identifiers.get(0)).name == null)
            ? null:
            (byte[]) ((identifiers.get(0)).name)
                .clone();
    return buf;
  }

  byte[] getFeatureBytes() {
    final byte[] buf
        = (featureBytes == null)
            ? null
            : (byte[]) featureBytes.clone();
    return buf;
  }

  /**
   * One Cursor starts at position and is advanced by every step, so each parser continues where
   * the previous one stopped; the body is parsed only when the header succeeds.
   */
  private boolean parseLicense(final byte[] licenseBytes, final int position) {
    final Cursor<Integer> cursor = new Cursor<Integer>(position);
    boolean result = false;

    final boolean ok = parseHeader(licenseBytes, cursor);
    if (ok) {
      result = parseBody(licenseBytes, cursor);
    }

    return result;
  }

  /**
   * The header must be a string literal followed by '.'; readString and readNumber both use
   * 255-byte buffers, so copying 50 bytes stays inside the token value.
   */
  private boolean parseHeader(final byte[] licenseBytes,
    final Cursor<Integer> cursor) {
    final Token token = new Token();

    boolean result = false;

    if (nextToken(licenseBytes, cursor, token)
        && (token.type == TokenType.STRINGL.getCode())) {
      System.arraycopy(token.value, 0, hashBuffer, 0,
          hashBuffer.length);
      if (nextToken(licenseBytes, cursor, token)) {
        if (token.type == '.') {
          result = true;
        }
      }
    }

    return result;
  }

  private boolean parseBody(final byte[] licenseBytes,
      final Cursor<Integer> cursor) {
    // Decoding starts right after the header's '.'; the decoded text is shorter than the encoded
    // field, and copyBytes stops after writing its terminating zero, so lexing never reaches the
    // leftover encoded bytes behind it.
    final byte[] hashKey = decodeField(licenseBytes, cursor.value);
    // the decoded text replaces the encoded field in place
    copyBytes(licenseBytes, cursor.value, hashKey, 0);

    // The section is lexed from the same cursor position, which now holds decoded text.
    return parseSection(licenseBytes, cursor);

  }

  private boolean parseSection(final byte[] licenseBytes,
    final Cursor<Integer> cursor) {
    boolean result = false;

    // The table must parse before the expression is read; a table failure skips the expression.
    if (parseTable(licenseBytes, cursor)) {
      result = parseAlternatives(licenseBytes, cursor);
    }

    return result;
  }

  /**
   * Grammar: '[' group (',' group)* ']' where a group is '{' name (',' name)* '}' '(' value (','
   * value)* ')'; every value is appended to every name of its group, so {"a","b"}("x","y") gives a
   * and b the values x and y each.
   */
  private boolean parseTable(final byte[] licenseBytes,
    final Cursor<Integer> cursor) {
    final Token token = new Token();
    boolean result = false;
    boolean error = false;
    // Table indexes of the names in the current group, up to 50 per group.
    final int idents[] = new int[50];
    if (nextToken(licenseBytes, cursor, token)
        && token.type == '[' && nextToken(licenseBytes, cursor, token)) {
      while (token.type == '{') {
        // Reset per group, so values attach only to the names listed in the same braces.
        int numIdents = 0;
        if (nextToken(licenseBytes, cursor, token)
            && token.type == TokenType.STRINGL.getCode()) {
          // Stores the position in identifiers, reusing the entry when the name was already seen
          // in an earlier group.
          idents[numIdents++] = findOrAddIdentifier(token);
          if (nextToken(licenseBytes, cursor, token)) {
            while (token.type == ',') {
              if (nextToken(licenseBytes, cursor, token)
                  && token.type == TokenType.STRINGL.getCode()) {
                idents[numIdents++] = findOrAddIdentifier(token);
                if (!nextToken(licenseBytes, cursor, token)) {
                  break;
                }
              }
            }
          }
        }
        if (!error && token.type == '}') {
          if (nextToken(licenseBytes, cursor, token)
              && token.type == '(') {
            if (nextToken(licenseBytes, cursor, token)
                && token.type == TokenType.STRINGL.getCode()) {
              // Applies the first value to all names collected for this group before any further
              // values are read.
              int i = 0;
              do {
                addIdentifierValue(token, idents[i]);
              } while (++i < numIdents);
              if (nextToken(licenseBytes, cursor, token)) {
                while (token.type == ',') {
                  if (nextToken(licenseBytes, cursor, token)
                    && token.type == TokenType.STRINGL.getCode()) {
                    int j = 0;
                    do {
                      addIdentifierValue(token, idents[j]);
                    } while (++j < numIdents);
                    if (!nextToken(licenseBytes, cursor, token)) {
                      error = true;
                      break;
                    }
                  }
                }
              }
            }
          }
        }
        // Each group has to close with ')'; anything else ends the table with failure.
        if (error || token.type != ')') {
          return result;
        }
        // After ')', a ',' moves on to the next group's '{', while ']' is the only way this method
        // returns true.
        if (nextToken(licenseBytes, cursor, token)) {
          if (token.type != ',') {
            if (token.type == ']') {
              return true;
            }
            return result;
          }
          if (!nextToken(licenseBytes, cursor, token)) {
            return result;
          }
        }
      }
    }

    return result;
  }

  /**
   * Grammar: '{' factor (('|' | '&') factor)* '}'; each operator token is appended after its right
   * factor, so { (f,"a") | (g,"b") } becomes "a", 1, f, "b", 1, g, '|'.
   */
  private boolean parseAlternatives(final byte[] licenseBytes,
    final Cursor<Integer> cursor) {
    final Token token = new Token();
    final Token factorToken = new Token();
    int i = 0;
    boolean error = false;
    boolean result = false;

    if (nextToken(licenseBytes, cursor, token)) {
      // parseFactor leaves the token that follows the factor in token, and that token drives the
      // operator loop.
      if (token.type == '{' && parseFactor(licenseBytes, cursor, token)) {
        while (token.type == '|' || token.type == '&') {
          // Saved because parseFactor overwrites token before the operator can be emitted.
          i = token.type;
          if (parseFactor(licenseBytes, cursor, token)) {
            factorToken.type = i;
            addToken(factorToken);
          } else {
            error = true;
            break;
          }
        }
        if (!error && token.type == '}') {
          result = true;
        }
      }
    }

    return result;
  }

  /**
   * Accepts one literal whose type code lies between the HEXL and STRINGL codes, appends it to
   * tokens, and then reads the following token into token as lookahead.
   */
  private boolean parseTerm(final byte[] licenseBytes, 
      final Cursor<Integer> cursor, final Token token) {
    boolean result = false;

    if (nextToken(licenseBytes, cursor, token) && token.type >= TokenType.HEXL.getCode() 
      && token.type <= TokenType.STRINGL.getCode()) {
      addToken(token);
      if (nextToken(licenseBytes, cursor, token)) {
        result = true;
      }
    }

    return result;
  }

  /**
   * Parses '!' followed by a factor (recursively, adding no token of its own) or '(' identifier
   * (',' term)* ')'; a call emits its arguments first, then an INTL count, then the identifier, so
   * (product,"X") becomes "X", 1, product.
   */
  private boolean parseFactor(final byte[] licenseBytes, 
    final Cursor<Integer> cursor, final Token token) {
    boolean result = false;
    boolean error = false;
    int numParams = 0;
    final Token numParamsToken = new Token();
    Token identToken = null;
    if (nextToken(licenseBytes, cursor, token)) {
      if (token.type == '!') {
        result = parseFactor(licenseBytes, cursor, token);
      } else if (token.type == '(') {
        if (nextToken(licenseBytes, cursor, token)) {
          if (token.type == TokenType.IDENL.getCode()) {
            identToken = token.copy();
            if (nextToken(licenseBytes, cursor, token)) {
              // Each comma introduces one argument; parseTerm leaves the next token in place so
              // the loop can check for another comma.
              while (token.type == ',') {
                if (parseTerm(licenseBytes, cursor, token)) {
                  ++numParams;
                } else {
                  error = true;
                  break;
                }
              }
            }
          }
          // The count and identifier are appended whenever ')' is seen, even if the token after it
          // cannot be read; result then stays false.
          if (!error && token.type == ')') {
            if (nextToken(licenseBytes, cursor, token)) {
              result = true;
            }

            numParamsToken.type = TokenType.INTL.getCode();
            numParamsToken.value = numParams;
            addToken(numParamsToken);
            addToken(identToken);
          }
        }
      }
    }

    return result;
  }

  // Runs the collected tokens in postfix order on a value stack.
  private boolean evaluateTokens() {
    // Every slot is created up front so pushes only overwrite the type and value of existing
    // objects.
    StackSlot[] stack = new StackSlot[MAX_STACK_SIZE];
    int top = 0;
    int numArgs = 0;
    byte[][] args = null;
    boolean result = true;

    for (int i = 0; i < stack.length; i++) {
      final StackSlot stackSlot = new StackSlot();
      stack[i] = stackSlot;
    }

    // Names of the five built-in calls; an identifier token runs each handler whose name it equals
    // under bytesEqual.
    final byte machineIdsFunction[] = "".getBytes();
    final byte productFunction[] = "".getBytes();
    final byte customerFunction[] = "".getBytes();
    final byte expiryFunction[] = "".getBytes();
    final byte featureFunction[] = "".getBytes();

    Iterator<Token> it = tokens.iterator();
    while (it.hasNext()) {
      final Token token = it.next();

      // All literal kinds are pushed alike as STRINGL slots holding their byte text.
      if ((token.type == TokenType.HEXL.getCode())
          || (token.type == TokenType.STRINGL.getCode())
          || (token.type == TokenType.DATEL.getCode())
          || (token.type == TokenType.FLOATL.getCode())) {
        if (top < MAX_STACK_SIZE) {
          stack[top].type = TokenType.STRINGL.getCode();
          stack[top++].value = token.value;
        } else {
          ErrorReporter.report(ErrorCode.INTERNAL_FAILURE, "", 0, 0);
        }
      } else if (token.type == TokenType.INTL.getCode()) {
        if (top < MAX_STACK_SIZE) {
          stack[top].type = TokenType.INTL.getCode();
          stack[top++].value = token.value;
        } else {
          ErrorReporter.report(ErrorCode.INTERNAL_FAILURE, "", 0, 0);
        }
      } else if (token.type == '|' || token.type == '&') {
        // Pops the right operand and writes the result over the left one, so stack [true, false]
        // with '|' leaves [true]; both operands must be booleans.
        if (--top < 1) {
          ErrorReporter.report(ErrorCode.INTERNAL_FAILURE, "", 0, 0);
        } else if (stack[top - 1].type == TokenType.BOOLL.getCode()
            && stack[top].type == TokenType.BOOLL.getCode()) {
          if (token.type == '|') {
            stack[top - 1].value = ((Boolean) stack[top - 1].value)
                || ((Boolean) stack[top].value);
          } else {
            stack[top - 1].value = ((Boolean) stack[top - 1].value)
                && ((Boolean) stack[top].value);
          }
        } else {
          ErrorReporter.report(ErrorCode.INTERNAL_FAILURE, "", 0, 0);
        }
      } else if (token.type == TokenType.IDENL.getCode() 
        && (stack[top - 1].type) == TokenType.INTL.getCode()) {
        // A call pops its count, then copies that many slots below it as arguments in push order:
        // stack ["X", 1] gives numArgs 1 and args[0] = "X", leaving top at 0.
        --top;
        if (top >= 0) {
          numArgs = ((Number) stack[top].value).intValue();
          args = new byte[numArgs][];
        } else {
          ErrorReporter.report(ErrorCode.INTERNAL_FAILURE, "", 0, 0);
        }
        for (int i = 0; i < numArgs; i++) {
          if ((top - numArgs + i >= 0)) {
            args[i] = (byte[]) ((byte[]) stack[top - numArgs + i]
                .value).clone();
          } else {
            ErrorReporter.report(ErrorCode.INTERNAL_FAILURE, "", 0, 0);
          }
        }
        top = top - numArgs;

        // result keeps the AND of every handler's return value across the whole run.
        if (bytesEqual(machineIdsFunction, 0, (byte[]) token.value, 0)) {
          result &= storeMachineIds(args);
        }
        if (bytesEqual(productFunction, 0, (byte[]) token.value, 0)) {
          result &= setProductBytes(args);
        }
        if (bytesEqual(customerFunction, 0, (byte[]) token.value, 0)) {
          result &= setCustomerBytes(args);
        }
        if (bytesEqual(expiryFunction, 0, (byte[]) token.value, 0)) {
          result &= setExpiryAndSignature(args);
        }
        if (bytesEqual(featureFunction, 0, (byte[]) token.value, 0)) {
          result &= setFeatureBytes(args);
        }

        // The call's slot is replaced by a true boolean so that '|' and '&' can combine calls; the
        // handler's own result affects only result.
        stack[top].type = TokenType.BOOLL.getCode();
        stack[top++].value = true;
      }
    }

    return result;
  }

  // Decodes a null-terminated encoded field; three characters carry the seed.
  static byte[] decodeField(final byte[] bytes, final int startIndex) {
    // mid is half the encoded length minus one; mixKey output of 2n+3 characters gives mid = n,
    // the number of decoded bytes.
    int numBytes = nullTerminatedLength(bytes, startIndex);
    final int mid = (numBytes / 2) - 1;
    byte mask[] = new byte[4];

    byte unmaskedKey[] = new byte[3 * numBytes];
    byte substitutionKey[] = new byte[3 * numBytes];
    byte code[] = new byte[numBytes + 1];
    code[0] = '\000';
    // code is one byte longer than the field, so it stays zero-terminated after the copy.
    copyBytes(code, 0, bytes, startIndex);
    final int len = nullTerminatedLength(code, 0);
    // The seed characters sit at 0, mid and len-4, with the characters they displaced stored in
    // the last three places; for a 13-character field those are 0, 5 and 9, with originals at 10,
    // 11 and 12.
    mask[0] = code[0];
    mask[1] = code[mid];
    mask[2] = code[len - 4];
    code[0] = code[len - 3];
    code[mid] = code[len - 2];
    code[len - 4] = code[len - 1];

    // The three seed characters are turned into the hundreds, tens and ones digits of a single
    // seed number by their positions in the alphabet.
    final int a = "".indexOf((char) mask[0])
        * 100
        + "".indexOf((char) mask[1])
        * 10 + "".indexOf((char) mask[2]);
    final int b = a * a;
    final int c = b * a;

    // buildPermutation turns character pairs back into bytes, and the seeded sequence supplies the
    // bytes they are XORed with.
    buildPermutation(unmaskedKey, mid, a, code);
    fillPseudoRandom(a, b, c, mid, substitutionKey);

    byte[] decodedKey = new byte[mid + 1];

    for (int i = 0; i < mid; i += 1) {
      decodedKey[i]= (byte) ((unmaskedKey[i]& (int) 0xFF)
          ^ (substitutionKey[i]& (int) 0xFF));

      // Every decoded byte must be 7-bit ASCII; otherwise a LicenseException stops the whole
      // validation.
      if ((decodedKey[i] < 0)
          || ((decodedKey[i]& 0xFF) > 127)) {
        throw new LicenseException(LicenseError.LDK_ERR_INVALID_LICENSE_KEY);
      }
    }

    // The terminator lets copyBytes in parseBody stop at the end of the decoded text.
    decodedKey[mid] = '\000';
    return decodedKey;
  }

  // Turns pairs of code characters back into bytes via two shuffled 16-entry alphabets.
  private static void buildPermutation(final byte[] buf, 
    final int i, final int key, final byte[] code) {
    // Follows the same table-building steps as hexEncode, combining the key with the alphabet's
    // byte sum through XOR, AND and OR to seed the sequence.
    int numDigits = 0;
    final byte[] digits = toBytes("");
    int numFields = digits.length;
    
    final byte[] substitutions = new byte[16];
    final byte[] fields = new byte[16];
    final byte[] fieldsRand = new byte[32];
    final byte[] fieldsTmp = new byte[digits.length + 1];
    final int sum = checksum(digits);

    final int a = key ^ sum;
    final int b = key & sum;
    final int c = key | sum;

    // 32 random bytes drive 16 draws for the low-nibble table and 16 for the high-nibble table.
    numFields = 32;
    copyBytes(fieldsTmp, 0, digits, 0);

    fillPseudoRandom(a, b, c, numFields, fieldsRand);
    numDigits = digits.length;

    for (int j = 0; j < 16; j++) {
      // Each draw moves the last remaining character into the chosen slot, so no character appears
      // twice across both tables.
      int n = (fieldsRand[j] & 0xFF) % numDigits;
      substitutions[j] = fieldsTmp[n];
      fieldsTmp[n] = fieldsTmp[--numDigits];

      n = (fieldsRand[j + 16]
          & 0xFF) % numDigits;
      fields[j] = fieldsTmp[n];
      fieldsTmp[n] = fieldsTmp[--numDigits];
    }

    int numSubstitutions = substitutions.length;
    int numPasswdDigits = fields.length;

    // Zeroing first means a character missing from a table leaves that nibble 0.
    Arrays.fill(buf, 0, buf.length, (byte) 0);
    int j = 0;
    // Output byte k is the index of code[2k] in substitutions ORed with the index of code[2k+1] in
    // fields shifted left by 4; indexes 3 and 10 give 0xA3.
    for (int k = 0; k < i; k++, j += 2) {
      for (int n = 0; n < numSubstitutions; n++) {
        if (substitutions[n] == code[j]) {
          buf[k] = (byte)n;
          break;
        }
      }
      for (int n = 0; n < numPasswdDigits; n++) {
        if (fields[n] == code[j + 1]) {
          buf[k] = (byte) (buf[k]& 0xFF | n << 4);
          break;
        }
      }
    }

  }

  // Linear congruential sequence modulo 65535, one byte per step.
  private static void fillPseudoRandom(final int a, final int b, 
    final int c, final int i, byte[] buf) {
    // b seeds the state, and only the low 16 bits are kept at each step.
    int n = b;
    n = n & 0xFFFF;
    for (int j = 0; j < i; j++) {
      // The int product may wrap, and masking with 0xFFFF brings a negative remainder back into
      // 0..65535; for a=2, b=3, c=1 the first bytes are 7 and 15.
      n = (a * n + c) % 65535;
      n = n & 0xFFFF;
      // Only the first i bytes of buf are written.
      buf[j] = (byte) (n % 256);
    }
  }

  /**
   * Returns the index of the entry whose name equals the token text, or appends a new entry whose
   * index is the old list size, so a list of 2 entries gives a new name index 2.
   */
  private int findOrAddIdentifier(final Token token) {
    final int numIdentifiers = identifiers.size();
    int i = 0;

    for (i = 0; i < numIdentifiers; i++) {
      if (bytesEqual((identifiers.get(i)).name, 0,
          (byte[]) token.value, 0)) {
        break;
      }
    }

    if (i == numIdentifiers) {
      IdentifierEntry identifier = null;
      identifier = new IdentifierEntry();
      identifier.values = null;
      identifier.values = new ArrayList<byte[]>();
      identifier.values.ensureCapacity(INITIAL_CAPACITY);
      // The name is cloned because the token's buffer can be replaced by later lexing.
      identifier.name = (byte[]) ((byte[]) token.value).clone();
      identifiers.add(identifier);
    }

    return i;
  }

  /**
   * Appends a copy of the token text to the entry at index i, which must already exist.
   */
  private void addIdentifierValue(final Token token, final int i) {
    IdentifierEntry identifier = null;
    byte[] val = null;

    identifier = identifiers.get(i);
    val = (byte[]) ((byte[]) token.value).clone();
    identifier.values.add(val);
  }

  private void addToken(final Token token) {
    Token tk = null;
    // A copy is stored because the parsers reuse one Token object for every read.
    tk = token.copy();
    tokens.add(tk);
  }

  /**
   * Lexes one token at the cursor: digits and signs go to readNumber, letters to readIdentifier, a
   * quote to readString, and characters from the punctuation set become tokens whose type is the
   * character itself; anything else gives false.
   */
  private boolean nextToken(final byte[] bytes, final Cursor<Integer> cursor,
    final Token token) {
    final byte firstChar[] = {  (byte) 0 };
    boolean result = false;
    short b = 0;

    b = (short) (readByte(bytes, cursor)& (int) 0xFF);
    // readByte returns 0..255, so this test stops only on a zero byte; the cursor stays on it, so
    // every later call also returns false.
    if (b <= 0) {
      return false;
    }

    if (b == '\000') {
      token.type = TokenType.ENDL.getCode();
      result = true;
    } else if (isDigit(b) || b == '-' || b == '+') {
      firstChar[0] = (byte) b;
      result = readNumber(bytes, cursor, token, firstChar[0]);
    } else if (isLetter(b)) {
      firstChar[0] = (byte) b;
      result = readIdentifier(bytes, cursor, token,
          firstChar[0]);
    } else if (b == '"') {
      result = readString(bytes, cursor, token);
    } else if (containsChar("", b)) {
      token.type = b;
      result = true;
    }

    return result;
  }

  /**
   * Every numeric form becomes a STRINGL token holding its text: plain digits, digits '.' digits,
   * a first character plus one digit then '/' two digits '/' four digits, 'x' plus hex digits, or
   * 'M' or 'H' plus digits.
   */
  private boolean readNumber(byte[] bytes, final Cursor<Integer> cursor, final Token token,
    final byte b) {
    boolean result = false;
    int i = 0;
    byte buffer[] = new byte[255];
    byte data[] = new byte[255];

    token.type = TokenType.STRINGL.getCode();
    buffer[i++] = b;
    short c = readByte(bytes, cursor);
    while (c > 0 && isDigit(c) && i < 254) {
      buffer[i++] = (byte) c;
      c = readByte(bytes, cursor);
    }

    // A decimal succeeds only when a non-zero, non-digit character follows the fraction.
    if (c == '.') {
      buffer[i++] = (byte) c;
      c = readByte(bytes, cursor);
      while (c > 0 && isDigit(c) && i < 254) {
        buffer[i++] = (byte) c;
        c = readByte(bytes, cursor);
      }
      if (c > 0 && !isDigit(c) && i < 255) {
        buffer[i] = '\000';
        System.arraycopy(buffer, 0, data, 0, i + 1);
        // Moves back over the character that ended the number, so lexing "12," stores "12" and
        // leaves ',' as the next token.
        cursor.value--;
        result = true;
      }
    } else if (c == '/' && i == 2) {
      buffer[i++] = (byte) c;
      c = readByte(bytes, cursor);
      if (c > 0 && isDigit(c)) {
        buffer[i++] = (byte) c;
        c = readByte(bytes, cursor);
      }
      if (c > 0 && isDigit(c)) {
        buffer[i++] = (byte) c;
        c = readByte(bytes, cursor);
        if (c == '/') {
          int ncnt = 0;
          buffer[i++] = (byte) c;
          c = readByte(bytes, cursor);
          while (c > 0 && isDigit(c) && ncnt < 4) {
            buffer[i++] = (byte) c;
            c = readByte(bytes, cursor);
            ncnt++;
          }
          // Exactly four year digits are required; the loop stops at four, so a fifth digit is
          // left for the next token.
          if (ncnt == 4) {
            buffer[i] = '\000';
            System.arraycopy(buffer, 0, data, 0, i + 1);
            cursor.value--;
            result = true;
          }
        }
      }
    } else if (c == 'x') {
      // Reached when 'x' is the second character, as in "0x1F"; the prefix stays in the text.
      buffer[i++] = (byte) c;
      c = readByte(bytes, cursor);
      while (c > 0
          && (isDigit(c)
          || (c >= 'a' && c <= 'f')
          || (c >='A'
          && c <= 'F')) && i < 254) {
        buffer[i++] = (byte) c;
        c = readByte(bytes, cursor);
      }
      if (i < 255) {
        buffer[i] = '\000';
        System.arraycopy(buffer, 0, data, 0, i + 1);
        cursor.value--;
        result = true;
      }
    } else if (c == 'M' || c == 'H') {
      // The letter is kept in the text, and storeMachineIds later uses the part after 'M'.
      buffer[i++] = (byte) c;
      c = readByte(bytes, cursor);
      while (c > 0 && isDigit(c) && i < 254) {
        buffer[i++] = (byte) c;
        c = readByte(bytes, cursor);
      }
      if (i < 255) {
        buffer[i] = '\000';
        System.arraycopy(buffer, 0, data, 0, i + 1);
        cursor.value--;
        result = true;
      }
    } else if (c > 0 && !isDigit(c) && i < 255) {
      buffer[i] = '\000';
      System.arraycopy(buffer, 0, data, 0, i + 1);
      cursor.value--;
      result = true;
    }

    // If no form matched, data is still all zeros and result is false.
    token.value = data;

    return result;
  }

  /**
   * An identifier starts with a letter and continues with letters, digits or '_'; it must be
   * followed by a non-zero character, which is pushed back, and a zero right after the first
   * letter gives false.
   */
  private boolean readIdentifier(final byte[] bytes, final Cursor<Integer> cursor,
    final Token token, final byte b) {
    int i = 0;
    boolean result = false;
    byte buffer[] = new byte[255];
    token.type = TokenType.IDENL.getCode();

    buffer[i] = (byte) b;
    short c = readByte(bytes, cursor);
    if (c <= 0) {
      return false;
    }
    while (c > 0 && (isDigit(c)
        || isLetter(c) || c == '_') && i < 254) {
      // Pre-increment, because buffer[0] already holds the first letter.
      buffer[++i] = (byte) c;
      c = readByte(bytes, cursor);
    }
    if (c > 0 && i < 254 && !isDigit(c)
        && !isLetter(c)) {
      buffer[++i] = '\0';
      cursor.value--;
      result = true;
    }

    token.value = buffer;
    return result;
  }

  /**
   * The opening quote was consumed by nextToken; up to 254 bytes are collected, and success needs
   * the closing quote, which is consumed and not pushed back.
   */
  private boolean readString(final byte[] bytes, final Cursor<Integer> cursor,
    final Token token) {
    int i = 0;
    short b = readByte(bytes, cursor);
    token.type = TokenType.STRINGL.getCode();

    byte buffer[] = new byte[255];
    while (b != '\0' && b != '"' && i < 254) {
      buffer[i++] = (byte) b;
      b = readByte(bytes, cursor);
    }

    boolean result = false;
    if (b == '"') {
      buffer[i++] = '\000';
      result = true;
    }

    token.value = buffer;
    return result;
  }

  // Reads the byte at the cursor; the cursor stays put on a terminating zero.
  private short readByte(final byte[] bytes, final Cursor<Integer> cursor) {
    // No bounds check is made, so the array must contain a zero byte before its end; otherwise
    // reading past the end throws ArrayIndexOutOfBoundsException.
    final byte b = bytes[cursor.value];
    if (b != '\000') {
      cursor.value++;
    }
    return (short)(b&(int) 0xFF);
  }

  private boolean isDigit(final short c) {
    return c >= '0' && c <= '9';
  }

  private boolean isLetter(final short c) {
    return ((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z'));
  }

  /**
   * Linear scan comparing each char of s with c as a number.
   */
  private boolean containsChar(final String s, final short c) {
    final char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      if (chars[i] == c) {
        return true;
      }
    }
    return false;
  }

  /**
   * Copies from src[s] into dst[d] for at most the shorter remaining length, copying the first
   * zero byte and then stopping; dst of size 3 with src "ab\0cd" gets a, b, 0.
   */
  private static void copyBytes(final byte[] dst, int d, 
    final byte[] src, int s) {
    final int max = Math.min(src.length - s, dst.length - d);
    int i = s;
    int j = d;
    for (int k = 0; k < max; k++) {
      dst[j] = src[i];
      if (dst[j] == '\000') {
        break;
      }
      i++;
      j++;
    }
  }

  /**
   * Lengths before the first zero must match; then every byte of the overlapping range is
   * compared, the terminator and any bytes after it included.
   */
  private static boolean bytesEqual(final byte[] buf1, int d, 
    final byte[] buf2, int s) {
    int len1 = 0;
    int len2 = 0;
    int i = d;
    int j = s;
    len1 = nullTerminatedLength(buf1, d);
    len2 = nullTerminatedLength(buf2, s);
    if (len1 != len2) {
      return false;
    }

    int max = Math.min(buf1.length - d,
        buf2.length - s);
    int k;
    for (k = 0; k < max; k++) {
      if (buf1[i] != buf2[j]) {
        break;
      }
      i++;
      j++;
    }

    return k == max;
  }

  /**
   * Counts bytes before the first zero or the end of the array; {'a','b',0,'c'} gives 2.
   */
  static int nullTerminatedLength(final byte[] buf, int offset) {
    int size = buf.length;
    int count = 0;
    while (offset < size && buf[offset] != '\000') {
      offset++;
      count++;
    }

    return count;
  }

  /**
   * Sum of the unsigned byte values before the first zero.
   */
  private static int checksum(final byte[] buf) {
    int checksum = 0;
    int encodedLen = nullTerminatedLength(buf, 0);
    for (int i = 0; i < encodedLen; i++) {
      checksum += (buf[i]& 0xFF);
    }
    return checksum;
  }

  /**
   * Walks interfaces and their sub-interfaces, skips loopback, tries point-to-point interfaces
   * last, and returns the first 6-byte hardware address of an interface with a broadcast-capable
   * address; no match, no interfaces and a SocketException all return the same constant.
   */
  static String getMacAddress() {
    LinkedList<NetworkInterface> todoList = new LinkedList<NetworkInterface>();
    LinkedList<NetworkInterface> delayedInterfaces = new LinkedList<NetworkInterface>();
    try {
      Enumeration<NetworkInterface> intfs = NetworkInterface
          .getNetworkInterfaces();
      if (intfs == null) {
        return "";
      }
      todoList.addAll(Collections.list(intfs));
      while (!todoList.isEmpty() || !delayedInterfaces.isEmpty()) {
        NetworkInterface intf = null;
        if (!todoList.isEmpty()) {
          intf = todoList.pop();
          final Enumeration<NetworkInterface> 
            subIntfs = intf.getSubInterfaces();
          if (subIntfs != null) {
            todoList.addAll(Collections.list(subIntfs));
          }
          if (intf.isLoopback()) {
            continue;
          }
          // point-to-point interfaces are only tried after all others
          if (intf.isPointToPoint()) {
            delayedInterfaces.add(intf);
            continue;
          }
        } else {
          // Deferred interfaces skip the loopback and point-to-point tests but face the same
          // address checks.
          intf = delayedInterfaces.pop();
        }

        final byte[] mac = intf.getHardwareAddress();
        if (mac == null || mac.length != 6) {
          continue;
        }

        final List<InterfaceAddress> intfAddrs 
          = intf.getInterfaceAddresses();
        if (intfAddrs.isEmpty()) {
          continue;
        }
        boolean hasV4Addr = false;
        for (InterfaceAddress intfAddr : intfAddrs) {
          // InterfaceAddress reports a broadcast address only for IPv4 addresses, so this requires
          // an IPv4 address.
          if (intfAddr.getBroadcast() != null) {
            hasV4Addr = true;
            break;
          }
        }
        if (!hasV4Addr) {
          continue;
        }

        StringBuilder sb = new StringBuilder();
        // Each of the six bytes is formatted by the pattern, with the separator between bytes but
        // not after the last.
        for (int i = 0; i < mac.length; ++i) {
          sb.append(String.format("", mac[i]));
          if (i != mac.length - 1) {
            sb.append("");
          }
        }
        return sb.toString();
      }
      return "";
    } catch (SocketException ex) {
      return "";
    }
  }

  /**
   * Filled on the first getMacAddresses call and reused afterward; access goes through that
   * synchronized method.
   */
  private static ArrayList<String> macAddressCache = null;

  /**
   * Collects every distinct 6-byte hardware address in the same interface order as getMacAddress,
   * with no IPv4 requirement, and always returns a copy; the cache is set before enumeration, so
   * later calls return whatever the first call gathered, even after a failure.
   */
  static final synchronized ArrayList<String> getMacAddresses() {
    if (macAddressCache != null) {
      return new ArrayList<String>(macAddressCache);
    } else {
      macAddressCache = new ArrayList<String>();
      LinkedList<NetworkInterface> todoList = new LinkedList<NetworkInterface>();
      LinkedList<NetworkInterface> delayedInterfaces = new LinkedList<NetworkInterface>();
      try {
        Enumeration<NetworkInterface> intfs = NetworkInterface
            .getNetworkInterfaces();
        if (intfs == null) {
          return new ArrayList<String>(macAddressCache);
        }
        todoList.addAll(Collections.list(intfs));
        while (!todoList.isEmpty() || !delayedInterfaces.isEmpty()) {
          NetworkInterface intf = null;
          if (!todoList.isEmpty()) {
            intf = todoList.pop();
            final Enumeration<NetworkInterface> 
              subIntfs = intf.getSubInterfaces();
            if (subIntfs != null) {
              todoList.addAll(Collections.list(subIntfs));
            }
            if (intf.isLoopback()) {
              continue;
            }
            if (intf.isPointToPoint()) {
              delayedInterfaces.add(intf);
              continue;
            }
          } else {
            intf = delayedInterfaces.pop();
          }

          final byte[] mac = intf.getHardwareAddress();
          if (mac != null && mac.length == 6) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < mac.length; ++i) {
              sb.append(String.format("", mac[i]));
              if (i != mac.length - 1) {
                sb.append("");
              }
            }
            final String macAddrStr = sb.toString();
            if (!macAddressCache.contains(macAddrStr)) {
              macAddressCache.add(macAddrStr);
            }
          }
        }
      } catch (SocketException x) {
        // The error is reported only when nothing was collected; the partial list is still
        // returned.
        if (macAddressCache.size() == 0) {
          ErrorReporter.reportMessage(ErrorCode.NOT_LICENSED, "");
        }
      }
      return new ArrayList<String>(macAddressCache);
    }
  }

  /**
   * For each argument, the text after its first 'M' is upper-cased and added, so "M00ab" adds
   * "00AB"; arguments without 'M' are skipped, and the method always returns true.
   */
  private boolean storeMachineIds(final byte[][] args) {
    for (int i = 0; i < args.length; i++) {
      final int length = nullTerminatedLength(args[i], 0);
      final String sArg = new String(args[i], 0, length);
      final int nIndex = sArg.indexOf('M');
      if (nIndex != -1) {
        final String sMachineId = sArg.substring(nIndex + 1);
        machineIds.add(sMachineId.toUpperCase());
      }
    }

    return true;
  }

  /**
   * Copies the first argument's text, without its terminator, into an array of exactly that
   * length; further arguments are ignored.
   */
  private boolean setProductBytes(final byte[][] args) {
    if ((args != null) && (args[0] != null)) {
      final int length = nullTerminatedLength(args[0], 0);
      productBytes = new byte[length];

      copyBytes(productBytes, 0, args[0], 0);
    }

    return true;
  }

  private boolean setCustomerBytes(final byte[][] args) {
    if ((args != null) && (args[0] != null)) {
      final int length = nullTerminatedLength(args[0], 0);
      customerBytes = new byte[length];

      copyBytes(customerBytes, 0, args[0], 0);
    }

    return true;
  }

  /**
   * Needs at least two arguments: the second becomes the expiry bytes and the first the signature
   * bytes.
   */
  private boolean setExpiryAndSignature(final byte[][] args) {
    if ((args != null) && (args.length > 1) && (args[1] != null)) {
      int length = nullTerminatedLength(args[1], 0);
      expiryBytes = new byte[length];

      copyBytes(expiryBytes, 0, args[1], 0);

      length = nullTerminatedLength(args[0], 0);
      signatureBytes = new byte[length];

      copyBytes(signatureBytes, 0, args[0], 0);
    }

    return true;
  }

  /**
   * Same as setProductBytes, storing the first argument as the feature bytes.
   */
  private boolean setFeatureBytes(final byte[][] args) {
    if ((args != null) && (args[0] != null)) {
      final int length = nullTerminatedLength(args[0], 0);
      featureBytes = new byte[length];

      copyBytes(featureBytes, 0, args[0], 0);
    }

    return true;
  }

  /**
   * Sum of UTF-16 char values, so "AB" gives 131.
   */
  private static int sumChars(final String str) {
    final int strLen = str.length();
    int sum = 0;

    for (int i = 0; i < strLen; i++) {
      sum += str.charAt(i);
    }

    return sum;
  }

  // Writes each input char as two characters from alphabets shuffled by the key.
  static void hexEncode(final char[] in, final int len, 
    final char[] out, char[] result) {
    // Follows the same table-building steps as buildPermutation, summing chars where
    // buildPermutation sums bytes, with the seed characters in out as the key.
    final char[] p_extra = "".toCharArray();
    int n = p_extra.length;
    final char[] converted1 = new char[16];
    final char[] converted2 = new char[16];
    final byte tmp[] = new byte[32];
    int numExtra = n;
    char tmpExtra[] = null;

    tmpExtra = new char[n + 1];

    final int a = sumChars(new String(out)) 
      ^ sumChars("");
    final int b = sumChars(new String(out)) 
      & sumChars("");
    final int c = sumChars(new String(out))
      | sumChars("");

    n = 32;
    fillPseudoRandom(a, b, c, n, tmp);

    int j = 0;
    // The shuffle works directly on p_extra, which toCharArray made fresh for this call.
    tmpExtra = p_extra;

    int m;
    for (int i = 0; i < 16; i++, j++) {
      m = (tmp[j] & 0xFF) % numExtra;
      converted1[i] = tmpExtra[m];
      tmpExtra[m] = tmpExtra[--numExtra];

      m = (tmp[j + 16] & 0xFF) % numExtra;
      converted2[i] = tmpExtra[m];
      tmpExtra[m] = tmpExtra[--numExtra];
    }

    // The low nibble picks from converted1 and the high nibble from converted2, so 0x5A becomes
    // converted1[0xA] then converted2[0x5].
    for (j = 0; j < len; j++) {
      result[j * 2] = converted1[(in[j] & 0xF)];
      result[j * 2 + 1] = converted2[(((int)in[j]
        & 0xFF) >> 4 & 0xF)];
    }

    // result must hold 2*len+1 chars for this terminator.
    result[j *2] = '\0';
  }

  /**
   * Treats a as an unsigned 32-bit value, so the remainder is never negative even after int
   * overflow; -1 is taken as 4294967295.
   */
  private static int unsignedMod(final int a, final int n) {
    final long x = (long) a & 0xffffffffL;
    final long quotient = x % (long) n;
    return (int) quotient;
  }

  // Scrambles the text, encodes it and hides three seed digits inside the result.
  static String mixKey(final String pw) {
    char[] mixedkey = new char[4];
    // a, b and c wrap as ints; unsignedMod keeps the table picks in range regardless.
    final int a = sumChars(pw);
    final int b = a * a;
    final int c = b * a;

    final int len = pw.length();
    final char[] pw2 = new char[len * 3];
    final char[] idata = new char[len * 3];
    final byte tmp[] = new byte[len * 3];

    mixedkey[0] = "".charAt(
        unsignedMod(a * b + c, "".length()));
    mixedkey[1] = "".charAt(
        unsignedMod(((mixedkey[0]) % 255) * b + c, "".length()));
    mixedkey[2] = "".charAt(
        unsignedMod(a * b + ((mixedkey[1]
        & 0xFF)),"".length()));
    // With the terminator contributing zero, sumChars of mixedkey in hexEncode equals n below.
    mixedkey[3] = '\0';

    final int n = (int) (mixedkey[0] & 0xff) 
      + (int) (mixedkey[1] & 0xff) 
      + (int) (mixedkey[2] & 0xff);

    final int i = n * n;
    final int j = i * n;

    // Seeded by n, n squared and n cubed; each char is XORed with one sequence byte and only the
    // low 8 bits are kept.
    fillPseudoRandom(n, i, j, len, tmp);

    for (int k = 0; k < len; k++) {
      idata[k] = (char) (0xFF & (((int) pw.charAt(k)) 
        ^ ((int) tmp[k]& 0xFF)));
    }

    hexEncode(idata, len, mixedkey, pw2);

    // hexEncode wrote its terminator at 2*len, so i2 is the encoded length.
    int i2 = findNull(pw2);
    // The hundreds, tens and ones digits of n replace the characters at 0, i2/2 and i2-1, and the
    // displaced characters go to i2, i2+1 and i2+2, the layout decodeField restores.
    int bogParm1 = (n / 100);
    pw2[i2] = pw2[0];
    pw2[0] = "".charAt(bogParm1);
    pw2[i2+ 1] = pw2[i2 / 2];
    int bogn = (n - bogParm1 * 100) / 10;
    pw2[i2 / 2] = "".charAt(bogn);
    pw2[i2 + 2] = pw2[i2 - 1];
    // (n - bogn*10) % 100 leaves the ones digit; for n = 345 it gives 305 % 100 = 5.
    pw2[i2 - 1] = "".charAt((n - bogn * 10) % 100);
    pw2[i2 + 3] = '\0';

    // Returns 2*len+3 characters; for len 5 the digits sit at 0, 5 and 9 with originals at 10, 11
    // and 12.
    return new String(pw2, 0, i2 + 3);
  }

  /**
   * Index of the first '\0', or the array length when there is none.
   */
  private static int findNull(final char[] buf) {
    int i = 0;

    for (i = 0; i < buf.length && buf[i] != '\0'; i++) {
    }

    return i;
  }

  /**
   * Each char is narrowed to its low 8 bits.
   */
  private static byte[] toBytes(final String str) {
    final byte data[] = new byte[str.length()];

    for (int i = 0; i < str.length(); i++) {
      data[i] = (byte) str.charAt(i);
    }

    return data;
  }

  /**
   * Appends a fixed suffix to user, then cached MAC strings in getMacAddresses order, each with a
   * prefix, or a fallback when there are none, and scrambles the result with mixKey; the key
   * therefore depends on interface enumeration order.
   */
  static String deriveMachineKey(final String user) {
    String pw = user + "";
    ArrayList<String> macList;
    macList = getMacAddresses();
    int count = 0;

    // at most ten addresses go into the key
    final Iterator<String> it = macList.iterator();
    while (it.hasNext() && count < 10) {
      pw += "" + it.next();
      count++;
    }

    if (macList.size() == 0) {
      pw += "";
    }

    return mixKey(pw);
  }

}
