package com.selnotia.pivot;

import com.selnotia.chart.ref.CacheField;
import com.selnotia.chart.ref.CalculatedField;
import com.selnotia.chart.ref.FormulaValue;
import com.selnotia.core.ArrayFormula;
import com.selnotia.util.NestedArray;

import java.util.ArrayList;

/**
 * The formulas of a pivot cache: those of its calculated fields, worked out for each record from
 * the record's values, and those of calculated items, worked out from the totals of other items of
 * their field. A formula is numbers, field names (quoted with ' when they hold other characters),
 * items as Field[Item], the operators + - * / ^ &amp; = &lt;&gt; &lt; &gt; &lt;= &gt;=, parentheses and the
 * functions SUM, AVERAGE, MIN, MAX, ABS, ROUND, IF, AND, OR and NOT.
 */
public class FormulaCells {

    private FormulaCells() {
    }

    /**
     * Gives the value of an operand while a formula is evaluated.
     */
    public interface Values {
        double valueOf(FormulaPart part);
    }

    /**
     * A parsed formula.
     */
    public static class Formula {
        private final String text;
        private final Node root;
        private boolean used;

        Formula(String text, Node root) {
            this.text = text;
            this.root = root;
        }

        public String getText() {
            return this.text;
        }

        public double evaluate(Values values) {
            return this.root.evaluate(values);
        }

        public void setUsed() {
            this.used = true;
        }

        public boolean isUsed() {
            return this.used;
        }
    }

    /**
     * The formula of a calculated field.
     */
    public static class Entry {
        private CalculatedField field;
        private final Formula formula;
        private final FormulaPart[] parts;

        public Entry(CalculatedField field, Formula formula, FormulaPart[] parts) {
            this.field = field;
            this.formula = formula;
            this.parts = parts;
        }

        public CalculatedField getField() {
            return this.field;
        }

        public void setField(CalculatedField field) {
            this.field = field;
        }

        public Formula getFormula() {
            return this.formula;
        }

        public int partCount() {
            return this.parts.length;
        }

        public FormulaPart getPart(int index) {
            return this.parts[index];
        }

        /**
         * Fills the field's values, one for each record: the formula over the record's values of
         * the fields it names. Calculated fields it names are resolved first.
         */
        public void resolve() {
            if (this.field == null || this.formula == null)
                return;
            SheetData cache = this.field.getSheet();
            int records = cache.getRecordCount();
            if (this.field.getPendingCount() == records)
                return;
            for (int i = 0; i < this.parts.length; i++) {
                CacheField other = this.parts[i].getField();
                if (other instanceof CalculatedField && other != this.field && ((CalculatedField) other).getFormula() != null)
                    ((CalculatedField) other).getFormula().resolve();
            }
            this.field.resetAll();
            for (int l = 0; l < records; l++) {
                final int record = l;
                double value = this.formula.evaluate(new Values() {
                    public double valueOf(FormulaPart part) {
                        FormulaValue v = part.getField().getPendingValue(record);
                        return v == null || !(v.isNumber() || v.isDate() || v.isBoolean()) ? 0 : v.getDouble();
                    }
                });
                if (Double.isNaN(value) || Double.isInfinite(value))
                    this.field.ensureBlank(true);
                else
                    this.field.addNumber(value, true);
            }
            this.field.finishLoad();
        }
    }

    /**
     * The formula of a calculated item.
     */
    public static class Result {
        private final Formula content;
        private final FormulaPart[] parts;
        private SheetData owner;

        public Result(Formula content, FormulaPart[] parts) {
            this.content = content;
            this.parts = parts;
        }

        public Formula getContent() {
            return this.content;
        }

        public FormulaPart[] getParts() {
            return this.parts;
        }

        /**
         * Binds the formula to the cache whose items it computes.
         */
        public void attach(SheetData cache) {
            this.owner = cache;
        }

        public SheetData getOwner() {
            return this.owner;
        }
    }

    /**
     * The formulas of a cache, in the order they were defined.
     */
    public static class Store extends NestedArray {
        public Store() {
            super(Object.class);
        }

        public void addItem(Object entry) {
            add(entry);
        }

        public int indexOfItem(Object entry) {
            return indexOf(entry);
        }

        public void markUsed() {
            for (int i = 0; i < size(); i++) {
                Object entry = get(i);
                if (entry instanceof Entry && ((Entry) entry).getFormula() != null)
                    ((Entry) entry).getFormula().setUsed();
            }
        }
    }

    // ---- parsing

    /**
     * Parses a formula over the fields of a cache; the operands found are added to the context.
     */
    public static Formula parse(ArrayFormula text, SheetData cache, FormulaContext context) {
        if (text == null)
            return null;
        String source = text.toString();
        if (source.startsWith("="))
            source = source.substring(1);
        Parser parser = new Parser(source, cache, context);
        Node root = parser.parseExpression();
        parser.skipBlanks();
        if (parser.pos < source.length())
            throw new PivotException(PivotException.INVALID_VALUE);
        return new Formula(source, root);
    }

    abstract static class Node {
        abstract double evaluate(Values values);
    }

    private static class Constant extends Node {
        private final double value;

        Constant(double value) {
            this.value = value;
        }

        double evaluate(Values values) {
            return this.value;
        }
    }

    private static class Operand extends Node {
        private final FormulaPart part;

        Operand(FormulaPart part) {
            this.part = part;
        }

        double evaluate(Values values) {
            return values.valueOf(this.part);
        }
    }

    private static class Binary extends Node {
        private final char op;
        private final String name;
        private final Node left, right;

        Binary(String name, Node left, Node right) {
            this.name = name;
            this.op = name.charAt(0);
            this.left = left;
            this.right = right;
        }

        double evaluate(Values values) {
            double a = this.left.evaluate(values);
            double b = this.right.evaluate(values);
            switch (this.name) {
                case "+":
                    return a + b;
                case "-":
                    return a - b;
                case "*":
                    return a * b;
                case "/":
                    return b == 0 ? Double.NaN : a / b;
                case "^":
                    return Math.pow(a, b);
                case "&":
                    try {
                        return Double.parseDouble(format(a) + format(b));
                    } catch (NumberFormatException e) {
                        return Double.NaN;
                    }
                case "=":
                    return a == b ? 1 : 0;
                case "<>":
                    return a != b ? 1 : 0;
                case "<":
                    return a < b ? 1 : 0;
                case ">":
                    return a > b ? 1 : 0;
                case "<=":
                    return a <= b ? 1 : 0;
                case ">=":
                    return a >= b ? 1 : 0;
                default:
                    return Double.NaN;
            }
        }

        private static String format(double d) {
            return d == Math.rint(d) ? Long.toString((long) d) : Double.toString(d);
        }
    }

    private static class Negate extends Node {
        private final Node operand;

        Negate(Node operand) {
            this.operand = operand;
        }

        double evaluate(Values values) {
            return -this.operand.evaluate(values);
        }
    }

    private static class Function extends Node {
        private final String name;
        private final Node[] args;

        Function(String name, Node[] args) {
            this.name = name;
            this.args = args;
        }

        double evaluate(Values values) {
            switch (this.name) {
                case "IF": {
                    double c = arg(0, values);
                    return c != 0 ? arg(1, values) : this.args.length > 2 ? arg(2, values) : 0;
                }
                case "AND": {
                    for (int i = 0; i < this.args.length; i++)
                        if (arg(i, values) == 0)
                            return 0;
                    return 1;
                }
                case "OR": {
                    for (int i = 0; i < this.args.length; i++)
                        if (arg(i, values) != 0)
                            return 1;
                    return 0;
                }
                case "NOT":
                    return arg(0, values) == 0 ? 1 : 0;
                case "ABS":
                    return Math.abs(arg(0, values));
                case "ROUND": {
                    double scale = Math.pow(10, this.args.length > 1 ? arg(1, values) : 0);
                    return Math.round(arg(0, values) * scale) / scale;
                }
                case "SUM":
                case "AVERAGE":
                case "MIN":
                case "MAX": {
                    double sum = 0, min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
                    for (int i = 0; i < this.args.length; i++) {
                        double v = arg(i, values);
                        sum += v;
                        min = Math.min(min, v);
                        max = Math.max(max, v);
                    }
                    if (this.name.equals("SUM"))
                        return sum;
                    if (this.args.length == 0)
                        return this.name.equals("AVERAGE") ? Double.NaN : 0;
                    return this.name.equals("AVERAGE") ? sum / this.args.length : this.name.equals("MIN") ? min : max;
                }
                default:
                    return Double.NaN;
            }
        }

        private double arg(int i, Values values) {
            return i < this.args.length ? this.args[i].evaluate(values) : 0;
        }
    }

    private static class Parser {
        private final String text;
        private final SheetData cache;
        private final FormulaContext context;
        int pos;

        Parser(String text, SheetData cache, FormulaContext context) {
            this.text = text;
            this.cache = cache;
            this.context = context;
        }

        void skipBlanks() {
            while (this.pos < this.text.length() && Character.isWhitespace(this.text.charAt(this.pos)))
                this.pos++;
        }

        private boolean take(String token) {
            skipBlanks();
            if (this.text.startsWith(token, this.pos)) {
                this.pos += token.length();
                return true;
            }
            return false;
        }

        Node parseExpression() {
            Node left = parseConcat();
            while (true) {
                String op = null;
                for (String candidate : new String[] {"<>", "<=", ">=", "=", "<", ">"})
                    if (take(candidate)) {
                        op = candidate;
                        break;
                    }
                if (op == null)
                    return left;
                left = new Binary(op, left, parseConcat());
            }
        }

        private Node parseConcat() {
            Node left = parseSum();
            while (take("&"))
                left = new Binary("&", left, parseSum());
            return left;
        }

        private Node parseSum() {
            Node left = parseProduct();
            while (true) {
                if (take("+"))
                    left = new Binary("+", left, parseProduct());
                else if (take("-"))
                    left = new Binary("-", left, parseProduct());
                else
                    return left;
            }
        }

        private Node parseProduct() {
            Node left = parseUnary();
            while (true) {
                if (take("*"))
                    left = new Binary("*", left, parseUnary());
                else if (take("/"))
                    left = new Binary("/", left, parseUnary());
                else
                    return left;
            }
        }

        private Node parseUnary() {
            if (take("-"))
                return new Negate(parseUnary());
            if (take("+"))
                return parseUnary();
            return parsePower();
        }

        private Node parsePower() {
            Node base = parsePrimary();
            if (take("^"))
                return new Binary("^", base, parseUnary());
            return base;
        }

        private Node parsePrimary() {
            skipBlanks();
            if (this.pos >= this.text.length())
                throw new PivotException(PivotException.INVALID_VALUE);
            char c = this.text.charAt(this.pos);
            if (c == '(') {
                this.pos++;
                Node inner = parseExpression();
                if (!take(")"))
                    throw new PivotException(PivotException.INVALID_VALUE);
                return inner;
            }
            if (Character.isDigit(c) || c == '.')
                return parseNumber();
            String name;
            if (c == '\'') {
                name = readQuoted('\'');
            } else if (Character.isLetter(c) || c == '_') {
                int start = this.pos;
                while (this.pos < this.text.length() && (Character.isLetterOrDigit(this.text.charAt(this.pos)) || this.text.charAt(this.pos) == '_' || this.text.charAt(this.pos) == '.'))
                    this.pos++;
                name = this.text.substring(start, this.pos);
                if (take("("))
                    return parseFunction(name.toUpperCase());
            } else {
                throw new PivotException(PivotException.INVALID_VALUE);
            }
            CacheField field = findField(name);
            FormulaValue item = null;
            skipBlanks();
            if (this.pos < this.text.length() && this.text.charAt(this.pos) == '[') {
                this.pos++;
                String itemName = this.pos < this.text.length() && this.text.charAt(this.pos) == '\'' ? readQuoted('\'') : readUntil(']');
                if (!take("]"))
                    throw new PivotException(PivotException.INVALID_VALUE);
                if (field == null)
                    throw new PivotException(PivotException.INVALID_FIELD);
                item = field.textValue(itemName);
            }
            // A name that names no field names an item, where items may be named (a calculated
            // item's formula, as =East+West): the first field that has it.
            for (int i = 0; field == null && this.context.allowsItems() && i < this.cache.getFieldCount(); i++) {
                item = this.cache.getField(i).valueNamed(name);
                if (item != null)
                    field = this.cache.getField(i);
            }
            if (field == null)
                throw new PivotException(PivotException.INVALID_FIELD);
            FormulaPart part = new FormulaPart(field, item);
            this.context.addPart(part);
            return new Operand(part);
        }

        private Node parseFunction(String name) {
            ArrayList<Node> args = new ArrayList<Node>();
            if (!take(")")) {
                do {
                    args.add(parseExpression());
                } while (take(",") || take(";"));
                if (!take(")"))
                    throw new PivotException(PivotException.INVALID_VALUE);
            }
            return new Function(name, args.toArray(new Node[args.size()]));
        }

        private Node parseNumber() {
            int start = this.pos;
            while (this.pos < this.text.length() && (Character.isDigit(this.text.charAt(this.pos)) || this.text.charAt(this.pos) == '.'))
                this.pos++;
            if (this.pos < this.text.length() && (this.text.charAt(this.pos) == 'e' || this.text.charAt(this.pos) == 'E')) {
                this.pos++;
                if (this.pos < this.text.length() && (this.text.charAt(this.pos) == '+' || this.text.charAt(this.pos) == '-'))
                    this.pos++;
                while (this.pos < this.text.length() && Character.isDigit(this.text.charAt(this.pos)))
                    this.pos++;
            }
            try {
                double value = Double.parseDouble(this.text.substring(start, this.pos));
                this.context.addPart(new FormulaPart(value));
                return new Constant(value);
            } catch (NumberFormatException e) {
                throw new PivotException(PivotException.INVALID_VALUE);
            }
        }

        private String readQuoted(char quote) {
            StringBuilder out = new StringBuilder();
            this.pos++;
            while (this.pos < this.text.length()) {
                char c = this.text.charAt(this.pos++);
                if (c == quote) {
                    if (this.pos < this.text.length() && this.text.charAt(this.pos) == quote) {
                        out.append(quote);
                        this.pos++;
                        continue;
                    }
                    return out.toString();
                }
                out.append(c);
            }
            throw new PivotException(PivotException.INVALID_VALUE);
        }

        private String readUntil(char end) {
            int start = this.pos;
            while (this.pos < this.text.length() && this.text.charAt(this.pos) != end)
                this.pos++;
            return this.text.substring(start, this.pos).trim();
        }

        private CacheField findField(String name) {
            if (!this.context.hasFieldNames())
                return null;
            ArrayFormula key = new ArrayFormula(name);
            for (int i = 0; i < this.cache.getFieldCount(); i++) {
                CacheField field = this.cache.getField(i);
                if (field.getGroupName() != null && field.getGroupName().compareWith(this.cache.getCacheOwner(), key, true) == 0)
                    return field;
            }
            return null;
        }
    }
}
