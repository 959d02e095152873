/*
 * Unpacks bit fields of a 32-bit word from the low end upward; every read or skip shifts the used
 * bits out, so fields come back in layout order.
 */
package com.selnotia.biff.style;

public class BitReader
{
  private int bits;


  public BitReader(final int initial) {
    this.bits = initial;
  }


  public void skip(final int count) {
    this.bits >>>= count;
  }


  public int readBits(final int count) {
    // E.g. 0xD6 with count 4: mask 0xF gives 6, then the shift leaves 0xD.
    final int mask = -1 >>> (32 - count);
    final int result = this.bits & mask;
    this.bits >>>= count;
    return result;
  }


  public short readShort(final int count) {
    return (short) this.readBits(count);
  }


  public boolean readBit() {
    final boolean result = (this.bits & 1) != 0;
    this.bits >>>= 1;
    return(result);
  }
}
