/*
 * Edits a ChartSeriesValue's settings outside the item itself. loadFrom copies the title, function
 * (as an axis kind), show-as variant, base field, base item and number format into fields; the
 * setters change them while holding the owner's lock; applyTo writes them back after checking that
 * no other object uses the title. loadFrom must run before setTypeValue, getFormat or applyTo,
 * because they read typeValue and formatRef, which only loadFrom sets.
 */
package com.selnotia.chart.ref;

import com.selnotia.sheet.InvalidNameException;
import com.selnotia.util.AbstractCopyable;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.ChangeException;
import com.selnotia.util.FormatException;
import com.selnotia.util.FormatWriter;
import com.selnotia.util.Lockable;
import com.selnotia.util.NumberFormatEdit;
import com.selnotia.util.NumberFormatView;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;

import com.selnotia.pivot.SheetImpl;
public class SeriesTypeEditor extends AbstractCopyable implements SeriesType, Lockable
{
    private final CacheOwner owner;
    /**
     * Rebuilt by each loadFrom with every field of the item's owner.
     */
    private final AbstractDrawingObject.DrawingList options = new AbstractDrawingObject.DrawingList();
    private final String titleText;
    private final String nameText;
    /**
     * Reused as the lookup key in checkUnique.
     */
    private final TextBuffer rangeRef = new TextBuffer();
    /**
     * The edited title; null until loadFrom or setTitleText sets it.
     */
    private String formulaText;
    private SeriesFormat.Axis axisKind;
    /**
     * autoFlag is written back as base item -1 and zeroFlag as -2; autoFlag wins when both are
     * set.
     */
    private boolean autoFlag;
    private boolean zeroFlag;
    private SeriesTypeValue typeValue;
    /**
     * The base field and base item written back by applyTo.
     */
    private FormulaTokenList cellRef;
    private com.selnotia.pivot.PivotItem chainRef;
    private NumberFormatEdit formatRef;

    /**
     * axisKind starts at DEFAULT, while typeValue and formatRef stay null until loadFrom.
     */
    SeriesTypeEditor(CacheOwner owner)
    {
        this.owner = owner;
        titleText = PivotResourceNames.getInstance(getOwner()).getString(1073741887);
        nameText = PivotResourceNames.getInstance(getOwner()).getString(1073741888);
        axisKind = SeriesFormat.Axis.DEFAULT;
    }

    //Owner behavior

    public void lockOwner()
    {
        owner.lock();
    }

    public void unlockOwner()
    {
        owner.unlock();
    }

    public CacheOwner getOwner()
    {
        return owner;
    }

    //Manipulation

    private void checkUnique(AbstractDrawingObject object) throws ErrorCodes
    {
        // Looks up an object by the edited title. Another object with that title raises
        // DUPLICATE_NAME; finding the series itself does not.
        // A title left as it was adds no duplicate (a default title may be its field's name).
        if (object instanceof ChartSeriesValue && formulaText != null
                && formulaText.equals(((ChartSeriesValue) object).getAttributes(true).toString()))
            return;
        AbstractDrawingObject existing = object.getOwner().findObject(rangeRef.assign(formulaText));
        if (existing != null && existing != object)
        {
            throw new ErrorCodes(ErrorCodes.DUPLICATE_NAME);
        }
    }

    //Series behavior

    public void setTitleText(String newTitle) throws InvalidNameException
    {
        // The lock is taken before the check and released on both paths. Example: an empty or null
        // title throws EMPTY_NAME and leaves formulaText as it was.
        lockOwner();

        if (newTitle != null && newTitle.length() != 0)
        {
            formulaText = newTitle;
        }
        else
        {
            unlockOwner();
            throw new InvalidNameException(InvalidNameException.EMPTY_NAME);
        }

        unlockOwner();
    }


    /** The name the data field shows: its title. */
    public void setCalcName(String name) throws InvalidNameException
    {
        // Follows the same rules as setTitleText, so an empty name is refused.
        setTitleText(name);
    }

    public SeriesFormat.Axis getAxisKind()
    {
        lockOwner();
        final SeriesFormat.Axis rc = axisKind;
        unlockOwner();
        return rc;
    }

    public void setAxisKind(SeriesFormat.Axis axis) throws ChangeException
    {
        lockOwner();
        axisKind = axis;
        unlockOwner();
    }


    /**
     * Codes 2, 3, 5, 6 and 7 are PERCENT, PERCENT_DIFFERENCE, PERCENT_OF_ROW, PERCENT_OF_COLUMN
     * and PERCENT_OF_TOTAL in SeriesTypeValue.
     */
    private static boolean usesNumericFormat(int type)
    {
        switch (type)
        {
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            {
                return true;
            }
            default:
            {
                return false;
            }
        }
    }

    /**
     * The pattern changes only when the variant moves into or out of a percent variant. Example:
     * NORMAL to PERCENT_OF_TOTAL sets "0.00%", PERCENT to NORMAL sets "General", and PERCENT to
     * PERCENT_OF_ROW keeps the current pattern.
     */
    public void setTypeValue(SeriesTypeValue variant) throws FormatException, ChangeException
    {
        lockOwner();
        if (usesNumericFormat(variant.getCode()))
        {
            if (!usesNumericFormat(typeValue.getCode()))
            {
                formatRef.setPattern("0.00%");
            }
        }
        else if (usesNumericFormat(typeValue.getCode()))
        {
            formatRef.setPattern("General");
        }

        typeValue = variant;

        unlockOwner();
    }

    public NumberFormatView getNumberFormat()
    {
        return getFormat();
    }

    public NumberFormatView getFormat()
    {
        lockOwner();
        // Returns the live edit object, so changes made through it are written by applyTo.
        NumberFormatEdit edit = this.formatRef;
        unlockOwner();
        return edit;
    }

    //Serialization

    protected void applyTo(ChartSeriesValue series) throws XlsException
    {
        // The uniqueness check runs first, so a duplicate title changes nothing. After that the
        // name is written before setFlags, so a function refused there leaves the new name in
        // place.
        SheetImpl owner = series.getOwner();

        checkUnique(series);

        series.setName(new TextBuffer(formulaText));
        series.setFlags(axisKind.getCode());
        series.setValueIndex(typeValue.getCode());
        // Adds the edited format record to the book and stores the format that addNumberFormat
        // returns.
        series.setDataNode(owner.getBook().addNumberFormat(formatRef.getRecord()));
        // The base field is set before the base item, which must belong to it.
        series.setRefTable(cellRef);

        if (autoFlag)
        {
            series.setLegacyIndex(-1);
        }
        else if (zeroFlag)
        {
            series.setLegacyIndex(-2);
        }
        else
        {
            series.setRefChain(chainRef);
        }
    }

    //Factory Methods

    private static SeriesTypeValue typeFor(int oldIndex)
    {
        // Codes 0 to 8 map to the matching constant, and any other code gives NORMAL. Example: 12
        // gives NORMAL.
        switch (oldIndex)
        {
            case 0:
            {
                return SeriesTypeValue.NORMAL;
            }
            case 1:
            {
                return SeriesTypeValue.DIFFERENCE;
            }
            case 2:
            {
                return SeriesTypeValue.PERCENT;
            }
            case 3:
            {
                return SeriesTypeValue.PERCENT_DIFFERENCE;
            }
            case 4:
            {
                return SeriesTypeValue.RUNNING_TOTAL;
            }
            case 5:
            {
                return SeriesTypeValue.PERCENT_OF_ROW;
            }
            case 6:
            {
                return SeriesTypeValue.PERCENT_OF_COLUMN;
            }
            case 7:
            {
                return SeriesTypeValue.PERCENT_OF_TOTAL;
            }
            case 8:
            {
                return SeriesTypeValue.INDEX;
            }
            default:
            {
                return SeriesTypeValue.NORMAL;
            }
        }
    }

    private static SeriesFormat.Axis axisKindFor(int flags)
    {
        // Indexes Axis.VALUES with the raw function code, so a code outside that array throws
        // ArrayIndexOutOfBoundsException.
        return SeriesFormat.Axis.VALUES[flags];
    }

    //Initialization

    protected void loadFrom(ChartSeriesValue series)
    {
        SheetImpl table = series.getOwner();
        // Uses the name including the source, so an unnamed item loads its default name;
        // checkUnique skips an unchanged title on that basis.
        formulaText = series.getAttributes(true).toString();
        axisKind = axisKindFor(series.peekProperties());
        typeValue = typeFor(series.getValueIndex());
        // The base field is kept only for DIFFERENCE, PERCENT_DIFFERENCE, PERCENT and
        // RUNNING_TOTAL, and for these the item's refTable is dereferenced, so it must be set.
        if (typeValue != SeriesTypeValue.DIFFERENCE && typeValue != SeriesTypeValue.PERCENT_DIFFERENCE
                && typeValue != SeriesTypeValue.PERCENT && typeValue != SeriesTypeValue.RUNNING_TOTAL)
            cellRef = null;
        else
            cellRef = table.getField(series.getRefTable().getFieldIndex());

        // The base item is read only for DIFFERENCE, PERCENT_DIFFERENCE and PERCENT: -2 sets
        // zeroFlag, -1 sets autoFlag, and any other value takes the resolved refChain.
        if (typeValue != SeriesTypeValue.DIFFERENCE && typeValue != SeriesTypeValue.PERCENT_DIFFERENCE
                && typeValue != SeriesTypeValue.PERCENT)
        {
            chainRef = null;
        }
        else
        {
            zeroFlag = false;
            autoFlag = false;
            chainRef = null;

            if (series.getLegacyIndex() == -2)
                zeroFlag = true;
            else if (series.getLegacyIndex() == -1)
                autoFlag = true;
            else
                chainRef = series.getRefChain();
        }

        int itemCount = table.getFieldCount();
        options.clear();

        for (int i = 0; i < itemCount; ++i)
        {
            FormulaTokenList field = table.getField(i);
            options.add((Object) field);
        }

        // A new format editor is made on each load and starts from the item's current number
        // format.
        formatRef = new NumberFormatEdit(this);
        formatRef.setRecord(series.getNumberFormat());
    }
}
