/*
 * Constants for the shape engine: ten id sources and small coded kinds for shapes, lines, booleans
 * and text. Each IdSource hands out increasing ints starting at 0 from a static counter. Because
 * every IdSource shares that one counter, the ten sources interleave values rather than counting
 * separately. As interface fields, all of these are static and final and are created once, when
 * the interface is initialized. Each kind wraps an int code narrowed to short.
 */
package com.selnotia.picture;

import com.selnotia.util.CodedObject;
import com.selnotia.util.IdProvider;

/**
 * 形状图形的相关常量类（呈现引擎）
 */
public interface ShapeConstants extends IdProvider
{
	final class IdSource extends com.selnotia.util.IdProvider.Source
	{
		/**
		 * Shared by every IdSource; after Integer.MAX_VALUE the increment wraps to negative
		 * values.
		 */
		private static int nextId = 0;

		@Override
		public int newId()
		{
			return nextId++;
		}
	}



	final class ShapeKind extends CodedObject
	{
		public ShapeKind(int code)
		{
			// The short cast keeps the low 16 bits, so for example 65536 becomes 0.
			super((short)code);
		}
	}

	final class LineKind extends CodedObject
	{
		public LineKind(int code)
		{
			super((short)code);
		}
	}

	final class BoolKind extends CodedObject
	{
		public BoolKind(int code)
		{
			super((short)code);
		}
	}

	final class TextKind extends CodedObject
	{
		public TextKind(int code)
		{
			super((short)code);
		}
	}




	final IdSource primaryIdSource = new IdSource();
	final IdSource secondaryIdSource = new IdSource();
	final IdSource tertiaryIdSource = new IdSource();
	final IdSource quaternaryIdSource = new IdSource();
	final IdSource quinaryIdSource = new IdSource();
	final IdSource senaryIdSource = new IdSource();
	final IdSource septenaryIdSource = new IdSource();
	final IdSource octonaryIdSource = new IdSource();
	final IdSource nonaryIdSource = new IdSource();
	final IdSource denaryIdSource = new IdSource();

	final TextKind textKind0 = new TextKind(0);
	final TextKind textKind1 = new TextKind(1);
	final TextKind textKind2 = new TextKind(2);

	final BoolKind boolKind0 = new BoolKind(0);
	final BoolKind boolKind1 = new BoolKind(1);
	final BoolKind boolKind2 = new BoolKind(2);
	final BoolKind boolKind3 = new BoolKind(3);
	final BoolKind boolKind4 = new BoolKind(4);
	final BoolKind boolKind5 = new BoolKind(5);

	final LineKind lineKind0 = new LineKind(0);
	final LineKind lineKind1 = new LineKind(1);
	final LineKind lineKind2 = new LineKind(2);

	final ShapeKind shapeKind6 = new ShapeKind(6);
	final ShapeKind shapeKind8 = new ShapeKind(8);
	final ShapeKind shapeKind7 = new ShapeKind(7);
	final ShapeKind shapeKind9 = new ShapeKind(9);
	final ShapeKind shapeKind10 = new ShapeKind(10);
	final ShapeKind shapeKind2 = new ShapeKind(2);
	final ShapeKind shapeKind0 = new ShapeKind(0);

	/**
	 * A second instance with code 2, distinct from shapeKind2 by identity.
	 */
	final ShapeKind altShapeKind2 = new ShapeKind(2);

}
