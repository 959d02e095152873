/*
 * Converts between chars and a single- or double-byte charset through lookup tables that a
 * subclass fills. encode maps each char through encodeTable to one or two bytes, and decode maps
 * bytes back through singleChars and multiByteChars. decode keeps a trailing lead byte in
 * pendingBytes, so a byte pair split across two calls still decodes.
 */
package com.selnotia.util;

public abstract class CharCodec extends CodecBase
  {
  /**
   * With a null byteBuffer nothing is written and only the encoded length is counted. With a
   * buffer, -1 is returned as soon as a byte would not fit.
   */
  @Override
  public int encode(byte[] byteBuffer, TextBuffer charSequence, int startOffset, int length, byte replacement)
    {
    int encodedLength = 0;
    byte encodedByte = 0;
    boolean write = byteBuffer != null;

    for (int index = 0; index < length; index++)
      {
      if (write && encodedLength == byteBuffer.length)
        return -1;

      char current = charSequence.charAt(startOffset + index);
      // The char splits into a page of 1024 entries and an index within it, so 0x0841 gives page
      // 2, low 65.
      int page = current >> 10;
      int low = current & 1023;

      // A zero table byte means the char is unmapped, except that char 0 itself encodes as byte 0.
      // Unmapped chars are written as the replacement byte.
      if (encodeTable[0][page] != null && (encodedByte = encodeTable[0][page][low]) != 0 || current == 0)
        {
        if (write)
          byteBuffer[encodedLength] = encodedByte;

        encodedLength++;

        // optional second byte of a double-byte encoding
        if ((encodedByte = encodeTable[1][page][low]) != 0)
          {
          if (write)
            {
            if (encodedLength == byteBuffer.length)
              return -1;

            byteBuffer[encodedLength] = encodedByte;
            }

          encodedLength++;
          }
        }
      else 
        {
        if (write)
          byteBuffer[encodedLength] = replacement;

        encodedLength++;
        }
      }

    return encodedLength;
    }

  @Override
  public TextBuffer decode(TextBuffer textBuffer, byte[] byteBuffer, int startOffset, int length, char missingChar)
    {
    if (textBuffer == null)
      textBuffer = new TextBuffer();
    else
      textBuffer.clear();

    int index = 0;

    if (length == 0)
      return textBuffer;

    int currentByte;
    int nextByte;

    // continue with a lead byte left over from the previous call
    if (pendingCount > 0)
      {
      // Starting at -1 makes the pending lead's second byte come from startOffset once the loop
      // advances index.
      index--;
      currentByte = pendingBytes[0] & 0xff;
      pendingCount = 0;
      }
    else
      {
      currentByte = byteBuffer[startOffset + index] & 0xff;
      }

    for (;; currentByte = byteBuffer[startOffset + index] & 0xff)
      {
      char decoded;

      // A non-null row marks a lead byte whose char depends on the byte that follows it.
      if (multiByteChars[currentByte] == null)
        {
        // Byte 0 yields its own table entry, while any other byte that maps to 0 becomes
        // missingChar.
        if ((decoded = singleChars[currentByte]) == 0 && currentByte != 0)
          textBuffer.addChar(missingChar);
        else
          textBuffer.addChar(decoded);
        }
      else
        {
        // A lead byte in the last position is held for the next call instead of being decoded.
        if (++index >= length)
          {
          pendingCount = 1;
          pendingBytes[0] = (byte)currentByte;
          break;
          }

        nextByte = byteBuffer[startOffset + index] & 0xff;

        if ((decoded = multiByteChars[currentByte][nextByte]) == 0)
          textBuffer.addChar(missingChar);
        else
          textBuffer.addChar(decoded);
        }

      if (++index >= length)
        break;
      }

    return textBuffer;
    }

  // A subclass fills the three tables.
  protected char[] singleChars;
  protected char[][] multiByteChars;
  protected byte[][][] encodeTable;
  }
