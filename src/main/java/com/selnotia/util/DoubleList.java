/*
 * Growable list of doubles that keeps a logical size apart from the backing array's capacity.
 * ensureCapacity is the one place that resizes the array and sets size, and append, truncate and
 * copy all go through it.
 */
package com.selnotia.util;

public class DoubleList extends AbstractArray
  {
  public int append(double value)
    {
    int index = size;
    // ensureCapacity also sets size to index + 1, so size needs no separate increment.
    ensureCapacity(index + 1, false);
    values[index] = value;
    return index;
    }

  @Override
  public Copyable2 newInstance(CopyInfo copyInfo)
    {
    return new DoubleList();
    }

  @Override
  public void copy(Constraint source, CopyInfo copyInfo)
    {
    DoubleList sourceList = (DoubleList)source;
    // Sizing to the source length first makes the array large enough for the copy below.
    truncate(sourceList.size);

    if ((size = sourceList.size) > 0)
      System.arraycopy(sourceList.values, 0, values, 0, size);
    }

  /**
   * Lengths must match, then entries are compared from the last index down. Two entries match when
   * they are equal or both NaN, so [1.0, NaN] equals [1.0, NaN].
   */
  @Override
  public boolean equals(Constraint other)
    {
    DoubleList otherList = (DoubleList)other;
    boolean sameLength = this.size == otherList.size;

    if (sameLength)
      {
      // NaN entries compare equal to each other
      for (int i = this.size; 0 < i--;)
        if (values[i] != otherList.values[i] && (!Double.isNaN(values[i]) || !Double.isNaN(otherList.values[i])))
          return false;

      return true;
      }
    else
      {
      return false;
      }
    }

  public final int count()
    {
    return size;
    }

  public double valueAt(int index)
    {
    return values[index];
    }

  public void truncate(int newSize)
    {
    // This only sets size and grows the array if needed, so shrinking releases no array space.
    ensureCapacity(newSize, false);
    }

  public int growthStep()
    {
    // The step is based on the current size, clamped to 4..1024, so size 60 gives 10.
    return Math.min(1024, Math.max(4, size / 6));
    }

  /**
   * Without useExactSize the array only grows, by at least growthStep: capacity 60, size 60 and
   * required 61 give 70. With useExactSize the array becomes exactly requiredSize, copying the
   * leading entries when it shrinks and dropping to null at zero. In both cases size ends as
   * requiredSize.
   */
  public void ensureCapacity(int requiredSize, boolean useExactSize)
    {
    int capacity = (values != null) ? values.length : 0;

    if (capacity < requiredSize || (useExactSize && capacity != requiredSize))
      {
      int newCapacity = requiredSize;

      if (!useExactSize)
        {
        if (newCapacity <= capacity)
          {
          newCapacity = capacity;
          }
        else
          {
          newCapacity = capacity + growthStep();

          if (newCapacity < requiredSize)
            newCapacity = requiredSize;
          }
        }

      if (newCapacity != capacity)
        {
        if (newCapacity > capacity)
          {
          double[] resized = new double[newCapacity];

          if (capacity > 0)
            System.arraycopy(values, 0, resized, 0, capacity);

          values = resized;
          }
        else if (newCapacity > 0)
          {
          try
            {
            double[] truncated = new double[newCapacity];
            System.arraycopy(values, 0, truncated, 0, newCapacity);// Copy first part of value array
            values = truncated;
            }
          catch (OutOfMemoryError e)
            {
            // keep the larger array when the smaller one cannot be allocated
            }
          }
        else
          {
          values = null;
          }
        }
      }

    size = requiredSize;
    }

  public void setValue(int index, double newValue)
    {
    values[index] = newValue;
    }

  private int size;
  private double[] values;
  }
