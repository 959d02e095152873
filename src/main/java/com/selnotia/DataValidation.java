package com.selnotia;

import com.selnotia.biff.ValidationRecord;
import com.selnotia.util.XlsException;

/**
 * Live view of a ValidationRecord: every getter and setter goes straight to the record.
 * eAny..eFormula are values for setType, eStop..eInfo for setErrorStyle, and
 * eBetween..eLessOrEqual for setOperator. The groups reuse the values 0 to 7, and the setters pass
 * any int through unchecked.
 */
public class DataValidation {
    /**
     * Type is any value.
     */
    public static int eAny = 0x0;
    /**
     * Type must be an integer value that matches the value of  the Formula1 and Formula2 properties.
     */
    public static int eInteger = 0x1;
    /**
     * Type must be a decimal value that matches the value of the Formula1 and Formula2 properties.
     */
    public static int eDecimal = 0x2;
    /**
     * Type must comply with the custom  validation criteria set using the Formula1 property.
     */
    public static int eUser = 0x3;
    /**
     * Type must be a date value that matches the value of the Formula1 and Formula2 properties.
     */
    public static int eDate = 0x4;
    /**
     * Type must be a time value that matches the value of the Formula1 and Formula2 properties.
     */
    public static int eTime = 0x5;
    /**
     * Type data contained by the cell to match the length of the formula or value set  on the Formula1 property of the data validation rule.
     */
    public static int eTextLength = 0x6;
    /**
     * Type must be a logical expression within the cell is true to be valid.
     */
    public static int eFormula = 0x7;

    /**
     * Error style to stop.
     */
    public static int eStop = 0x0;
    /**
     * Error style to warning.
     */
    public static int eWarning = 0x1;
    /**
     * Error style to inform.
     */
    public static int eInfo = 0x2;

    /**
     * Condition operator as between.
     */
    public static int eBetween = 0x0;
    /**
     * Condition operator as not between.
     */
    public static int eNotBetween = 0x1;
    /**
     * Condition operator as equal.
     */
    public static int eEqual = 0x2;
    /**
     * Condition operator as not equal.
     */
    public static int eNotEqual = 0x3;
    /**
     * Condition operator as greater than.
     */
    public static int eGreater = 0x4;
    /**
     * Condition operator as less than.
     */
    public static int eLess = 0x5;
    /**
     * Condition operator as greater than or equal to.
     */
    public static int eGreaterOrEqual = 0x6;
    /**
     * Condition operator as less than or equal to.
     */
    public static int eLessOrEqual = 0x7;

    private ValidationRecord record;

    /**
     * Package-private; the record is shared with the caller, not copied.
     */
    DataValidation(ValidationRecord record) {
        this.record = record;
    }

    ValidationRecord getRecord() {
        return record;
    }

    /**
     * Returns the type of data whose validity will be tested.
     *
     * @return the validation type.
     * @see #setType(int)
     */
    public int getType() {
        return record.getDataType();
    }

    /**
     * Sets the type of data whose value will be tested.
     *
     * @param type the data type whose validity will be tested.
     * @see #getType()
     */
    public void setType(int type) {
        // No range check is done here; the value goes to the record as given.
        record.setDataType(type);
    }

    /**
     * Returns the operator to use when testing the value.
     *
     * @return the criteria to test validation type.
     * @see #setOperator(int)
     */
    public int getOperator() {
        return record.getOperator();
    }

    /**
     * Sets the operator to use when testing the value.
     *
     * @param oper the criteria to test validation type.
     * @see #getOperator()
     */
    public void setOperator(int oper) {
        record.setOperator(oper);
    }

    /**
     * Returns the alert style displayed  if the data entered is not valid.
     *
     * @return the valid alert style.
     * @see #setErrorStyle(int)
     */
    public int getErrorStyle() {
        return record.getErrorStyle();
    }

    /**
     * Sets the alert style displayed  if the data entered is not valid.
     *
     * @param style the valid alert style.
     * @see #getErrorStyle()
     */
    public void setErrorStyle(int style) {
        record.setErrorStyle(style);
    }

    /**
     * Returns the minimum acceptable value  for data validation.
     *
     * @return an expression that evaluates to the  minimum acceptable value.
     * @see #setFormula1(String)
     */
    public String getFormula1() {
        // The formulas read for the rule's first cell (A1 until it has cells), as the files keep them.
        return record.getFormula1(record.firstRow(),record.firstCol());
    }

    /**
     * Sets the first formula, the minimum of a range per getFormula1. An XlsException from the
     * record propagates to the caller.
     */
    public void setFormula1(String formula1) throws XlsException {
        record.setFormula1(formula1,record.firstRow(),record.firstCol());
    }

    /**
     * Returns the maximum value of a range for data validation.
     *
     * @return an expression that evaluates to the  maximum value of a range for data validation.
     * @see #setFormula2(String)
     */
    public String getFormula2() {
        return record.getFormula2(record.firstRow(),record.firstCol());
    }

    /**
     * Sets the second formula, the maximum of a range per getFormula2. An XlsException from the
     * record propagates to the caller.
     */
    public void setFormula2(String formula2) throws XlsException {
        record.setFormula2(formula2,record.firstRow(),record.firstCol());
    }

    /**
     * Returns the error message that will be displayed if the data entered is not valid.
     *
     * @return the error message.
     * @see #setErrorBoxText(String)
     */
    public String getErrorBoxText() {
        return record.getErrorText();
    }

    /**
     * Sets the error message shown when entered data is not valid.
     */
    public void setErrorBoxText(String text) {
        record.setErrorText(text);
    }

    /**
     * Returns the title of the error message.
     *
     * @return the title of the error message.
     * @see #setErrorBoxTitle(String)
     */
    public String getErrorBoxTitle() {
        return record.getErrorTitle();
    }

    /**
     * Sets the title of that error message.
     */
    public void setErrorBoxTitle(String text) {
        record.setErrorTitle(text);
    }

    /**
     * Returns the message to be displayed when the user selects a cell with data validation.
     *
     * @return the message to be displayed.
     * @see #setPromtBoxText(String)
     */
    public String getPromtBoxText() {
        return record.getPromptText();
    }

    /**
     * Sets the message shown when a cell with data validation is selected.
     */
    public void setPromtBoxText(String text) {
        record.setPromptText(text);
    }

    /**
     * Gets the title of the input message.
     *
     * @return the title of the input message.
     * @see #setPromtBoxTitle(String)
     */
    public String getPromtBoxTitle() {
        return record.getPromptTitle();
    }

    /**
     * Sets the title of that input message.
     */
    public void setPromtBoxTitle(String text) {
        record.setPromptTitle(text);
    }

    /**
     * Returns a value indicating whether a cell with data validation allows blank values.
     *
     * @return if the allowBlank enabled.
     * @see #setAllowBlank(boolean)
     */
    public boolean isAllowBlank() {
        // Read straight from the record's field, with no accessor in between.
        return record.allowBlank;
    }

    /**
     * Sets whether a cell with data validation allows blank values.
     *
     * @param blank the allowBlank enabled.
     * @see #isAllowBlank()
     */
    public void setAllowBlank(boolean blank) {
        record.allowBlank = blank;
    }
}
