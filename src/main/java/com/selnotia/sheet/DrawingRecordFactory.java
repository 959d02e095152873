/*
 * Record factory whose no-argument constructor uses shapeType as its key; each of the three static
 * keys pairs ObjectTypeRegistry with a number and a short code.
 */
package com.selnotia.sheet;

import com.selnotia.core.RecordFactory;
import com.selnotia.core.RecordType;

public class DrawingRecordFactory extends RecordFactory {

	public DrawingRecordFactory() {
		this(shapeType);
	}

	public DrawingRecordFactory(RecordType.Key count) {
		super(count);
	}

	public static final RecordType.Key shapeType = new RecordType.Key(
			ObjectTypeRegistry.class, 1073741849, (short) 42);
	public static final RecordType.Key lineType = new RecordType.Key(
			ObjectTypeRegistry.class, 1073741858, (short) 40);
	public static final RecordType.Key fillType = new RecordType.Key(
			ObjectTypeRegistry.class, 1073741856, (short) 40);

}
