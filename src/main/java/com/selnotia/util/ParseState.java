/*
 * Holds a value and two flags. They can be reset to zero and false, copied from another instance,
 * or compared with another field by field.
 */
package com.selnotia.util;

class ParseState
  {
  public void reset()
    {
    value = 0;
    flagOne = false;
    flagTwo = false;
    }

  void copyFrom(ParseState other)
    {
    this.value = other.value;
    this.flagOne = other.flagOne;
    this.flagTwo = other.flagTwo;
    }

  boolean sameAs(ParseState other)
    {
    return this.value == other.value && this.flagOne == other.flagOne && this.flagTwo == other.flagTwo;
    }

  int value;
  boolean flagOne;
  boolean flagTwo;
  }
