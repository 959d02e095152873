package com.selnotia.chart.ref;

/**
 * The numbers of a field's records held back while the field loads; a blank record holds NaN.
 */
public class NumberGroup extends CacheGroup {
    private double[] numbers = new double[64];
    private int count;

    public void addNumber(double value) {
        if (count == numbers.length)
            numbers = java.util.Arrays.copyOf(numbers, count * 2);
        numbers[count++] = value;
    }

    @Override
    public void addBlank() {
        addNumber(Double.NaN);
    }

    @Override
    public int size() {
        return count;
    }

    @Override
    public FormulaValue valueAt(int index) {
        int i = index - getStartIndex();
        if (i < 0 || i >= count || Double.isNaN(numbers[i]))
            return null;
        return new NumberValue(numbers[i]);
    }

    @Override
    public void applyTo(CacheField field) {
        for (int i = 0; i < count; i++)
            if (Double.isNaN(numbers[i])) {
                field.setContainsBlank(true);
                break;
            }
    }

    @Override
    public boolean resolve(CacheField field, boolean all) {
        // Records before the group's first one stay without a value.
        if (getStartIndex() > 0)
            field.setIndexHint(getStartIndex());
        for (int i = 0; i < count; i++) {
            if (Double.isNaN(numbers[i]))
                field.ensureBlank(true);
            else
                field.addNumber(numbers[i], true);
        }
        count = 0;
        return true;
    }

    @Override
    public void flush() {
        numbers = java.util.Arrays.copyOf(numbers, Math.max(count, 1));
    }

    @Override
    public NumberGroup clone(com.selnotia.util.CopyInfo copyInfo) {
        NumberGroup copy = (NumberGroup) super.clone(copyInfo);
        copy.numbers = numbers.clone();
        return copy;
    }
}
