package com.selnotia.formula;

/**
 * The operator tokens of BIFF formulas, as a list that FormulaCompiler searches by ptg: the binary
 * operators 0x03 to 0x11 and the unary ones 0x12 to 0x14.
 */
final class OpcodeEntry {
    static final OpcodeEntry first;

    final short opcode;
    final int operands;
    OpcodeEntry next;

    private OpcodeEntry(short opcode, int operands) {
        this.opcode = opcode;
        this.operands = operands;
    }

    static {
        OpcodeEntry head = null;
        for (short ptg = TokenBase.ePercent; ptg >= TokenBase.eAdd; ptg--) {
            OpcodeEntry entry = new OpcodeEntry(ptg, ptg >= TokenBase.eUPlus ? 1 : 2);
            entry.next = head;
            head = entry;
        }
        first = head;
    }
}
