/*
 * Packs fields into a word from the low end upward, the reverse of BitReader: count is the next
 * free bit position, bits build up until getBits or getShort reads them, and reset clears both so
 * the writer can be reused.
 */
package com.selnotia.biff.style;

public class BitWriter
{
  private int bits;
  private int count;


  public void reset() {
    count = 0;
    bits = 0;
  }


  public int getBits() {
    if(count > 32) throw new AssertionError();
    return(bits);
  }


  public short getShort() {
    if(count > 16) throw new AssertionError();
    return((short) bits);
  }


  public void skip(final int count) {
    this.count += count;
  }


  /**
   * Each field is masked to count bits and shifted to the current position; e.g. write(5,3) then
   * write(1,1) gives 5 | 1<<3 = 13 with count 4.
   */
  public void write(final int source, final int count) {
    final int mask = -1 >>> (32 - count);
    bits |= (source & mask) << this.count;
    this.count += count;
  }


  public void writeNumber(final Number source, final int count) {
    // A null number is written as 0.
    final int number = (source != null) ?(source.intValue()) :(0);
    write(number, count);
  }


  public void writeShort(final short source, final int count) {
    final int number = source;
    // Masking with 0xFFFF stops sign extension, so (short)-1 becomes 0xFFFF before write cuts it
    // to count bits.
    write(number & 0xFFFF, count);
  }


  public void writeShortNumber(final Number source, final int count) {
    final int number = (source != null) ?(source.shortValue()) :(0);
    write(number, count);
  }


  public void writeBit(final boolean value) {
    if(value)
      bits |= 1 << count;
    count++;
  }


  public void writeNullableBit(final Boolean value) {
    writeBit(value != null && value.booleanValue());
  }
}
