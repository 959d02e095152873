package com.selnotia.biff;

/**
 * The record that comes before the data validations of a sheet (DVAL): its options, the place of
 * the prompt box, the drop-down object (none) and the number of DV records that follow.
 */
public class CountRecord {
	private short type;
	private int count;

	public void setType(short type) {
		this.type = type;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void writeTo(XlsWriter out) throws Exception {
		out.beginRecord(434);
		out.writeShort(type);
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(-1);
		out.writeInt(count);
		out.endRecord();
	}
}
