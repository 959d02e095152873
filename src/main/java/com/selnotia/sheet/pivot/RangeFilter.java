package com.selnotia.sheet.pivot;

import com.selnotia.chart.ref.AbstractDrawingObject;
import com.selnotia.chart.ref.CacheField;
import com.selnotia.chart.ref.FormulaOperand;
import com.selnotia.chart.ref.FormulaTokenList;
import com.selnotia.chart.ref.FormulaValue;
import com.selnotia.pivot.PivotItem;
import com.selnotia.pivot.SheetData;
import com.selnotia.pivot.SheetImpl;

import java.util.HashSet;

/**
 * Tells which combinations of items of an area's fields occur in the records of the table's
 * cache, so that lines without records are only added where the layout asks for them.
 */
public class RangeFilter {

    private RangeFilter() {
    }

    public static class Check {
        private final SheetImpl table;
        private PivotArea area;
        private HashSet<String> prefixes;

        public Check(SheetImpl table) {
            this.table = table;
        }

        /**
         * Whether some record has the items of the area's fields up to index, as values gives
         * them; the data slot and blank nodes match any record.
         */
        public boolean accepts(PivotArea area, PivotGroup.ValueList values, int index) {
            if (this.area != area || this.prefixes == null)
                build(area);
            HashSet<String> keys = new HashSet<String>();
            keys.add("");
            for (int j = 0; j <= index && j < area.size(); j++) {
                AbstractDrawingObject slot = area.componentAt(j);
                FormulaOperand node = values.get(j);
                // a calculated item has no records of its own: its lines are all kept
                if (node instanceof PivotItem && ((PivotItem) node).isFormula())
                    return true;
                String part;
                if (slot.isDataSlot() || node == null || node.isBlank() || !(node instanceof PivotItem))
                    part = slot.isDataSlot() ? "*" : null;
                else
                    part = String.valueOf(((PivotItem) node).getIndex());
                HashSet<String> next = new HashSet<String>();
                for (String key : keys) {
                    if (part != null) {
                        if (this.prefixes.contains(key + part + '|'))
                            next.add(key + part + '|');
                    } else {
                        for (String p : this.prefixes)
                            if (p.startsWith(key) && p.indexOf('|', key.length()) == p.length() - 1)
                                next.add(p);
                    }
                }
                if (next.isEmpty())
                    return false;
                keys = next;
            }
            return true;
        }

        private void build(PivotArea area) {
            this.area = area;
            this.prefixes = new HashSet<String>();
            SheetData cache = this.table.getCache();
            if (cache == null)
                return;
            int count = area.size();
            SheetImpl.Record record = new SheetImpl.Record();
            record.setSize(cache.getFieldCount(), true);
            for (int l = 0; l < cache.getRecordCount(); l++) {
                for (int f = 0; f < cache.getFieldCount(); f++)
                    record.set(f, cache.getField(f).getPendingValue(l));
                if (!this.table.matchesFilters(record))
                    continue;
                StringBuilder key = new StringBuilder();
                for (int j = 0; j < count; j++) {
                    AbstractDrawingObject slot = area.componentAt(j);
                    if (slot.isDataSlot()) {
                        key.append('*');
                    } else {
                        CacheField field = ((FormulaTokenList) slot).getBifStorage();
                        FormulaValue value = record.getValue(field.getLegacyNewIndex());
                        key.append(value == null ? -1 : value.getLegacyNewIndex());
                    }
                    key.append('|');
                    this.prefixes.add(key.toString());
                }
            }
        }
    }
}
