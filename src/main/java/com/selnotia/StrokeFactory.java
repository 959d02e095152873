/*
 * Builds java.awt strokes for line drawing from a draw style and caches them, so that equal styles
 * get the same stroke object back. A FillStyle takes the simple path, keyed on style index and
 * width. Any other style is cast to PictureStyle and takes the detailed path, keyed also on dash,
 * cap and join. Each path looks up its cache with one reused mutable key. On a miss it builds a
 * new stroke, copies the key's parameters into it and stores it as both key and value. The two
 * caches are created on first use with the view's cache owner, and clearCaches empties both.
 */
package com.selnotia;

import com.selnotia.draw.DrawStyle;
import com.selnotia.draw.FillStyle;
import com.selnotia.draw.LayoutUtil;
import com.selnotia.picture.PictureStyle;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.ObjectCache;

import java.awt.BasicStroke;
import java.awt.Stroke;

/**
 * Creates and caches the strokes used to draw lines.
 */
public class StrokeFactory {
	private AbstractSwingView view;
	/**
	 * Lookup keys reused for every getStroke call, so their fields always hold the latest request;
	 * they are only used for lookups and are never stored in a cache themselves.
	 */
	private SimpleStroke simpleKey;
	private DetailedStroke detailedKey;
	private ObjectCache lineCache;
	private ObjectCache patternCache;

	/**
	 * Extends BasicStroke so one object can be both the cache key and the returned stroke; equals
	 * and hashCode look only at the recorded style parameters, never at BasicStroke's own width or
	 * dash data.
	 */
	private class DetailedStroke extends BasicStroke{
		private int cachedHash;
		private int styleType;
		private int dashIndex;
		private int capType;
		private int joinType;
		private float lineWidth;

		public DetailedStroke(){
			super();
		}

		public DetailedStroke(float lineWidth,int capType,
							  int joinType, float miterLimit,
							  float[] dashArray, float dashPhase){
			super(lineWidth,capType,joinType,miterLimit,dashArray,dashPhase);
		}

		/**
		 * Set parameters for the key.
		 * @param styleType int
		 * @param dashIndex int
		 * @param capType int
		 * @param joinType int
		 * @param lineWidth float
		 */
		public void setParams(int styleType, int dashIndex,
							  int capType,  int joinType,
							  float lineWidth) {
			this.styleType = styleType;
			this.dashIndex = dashIndex;
			this.capType = capType;
			this.joinType = joinType;
			this.lineWidth = lineWidth;

			// Example: styleType 5, dashIndex 2, capType 1, joinType 0, width 1.5 gives 5+2+1+0+15
			// = 23, then 23 ^ (20 ^ 4 ^ 15) = 23 ^ 31 = 8. Widths closer than 0.1 can share a
			// hash, but equals still compares the exact floats.
			int hash = styleType + dashIndex + capType + joinType + (int)(lineWidth*10);
			hash ^= (styleType<<2) ^ (dashIndex<<1) ^ (int)(lineWidth*10);
			cachedHash = hash;
		}

		/**
		 * Transfer data from another key instance.
		 * @param other DetailedStroke
		 */
		public void copyFrom(DetailedStroke other) {
			// Goes through setParams so the cached hash is recomputed for the copied values.
			setParams(other.styleType, other.dashIndex,
					  other.capType, other.joinType,
					  other.lineWidth);
		}

		/**
		 * Return the value of the hash code.
		 * @return int
		 */
		public int hashCode() {
			return cachedHash;
		}

		/**
		 * Compare styles to see if the styles are equal.
		 * @param obj Object
		 * @return boolean
		 */
		public boolean equals(Object obj) {
			boolean result = false;
			if (obj instanceof DetailedStroke) {
				DetailedStroke other = (DetailedStroke)obj;
				result = ((other.lineWidth == this.lineWidth) &&
						 (other.styleType == this.styleType) &&
						 (other.dashIndex == this.dashIndex) &&
						 (other.capType == this.capType) &&
						 (other.joinType == this.joinType));
			}
			return result;
		}
	}

	private class SimpleStroke extends BasicStroke{
		private int cachedHash;
		private int styleType;
		private float lineWidth;

		public SimpleStroke(){
			super();
		}

		public SimpleStroke(float lineWidth,int capType,
							  int joinType, float miterLimit,
							  float[] dashArray, float dashPhase){
			super(lineWidth,capType,joinType,miterLimit,dashArray,dashPhase);
		}

		/**
		 * Set parameters for the key.
		 * @param styleType int
		 * @param lineWidth float
		 */
		public void setParams(int styleType, float lineWidth) {
			this.styleType = styleType;
			this.lineWidth = lineWidth;
			// Example: styleType 4, width 2.0 gives 4 + 20 = 24, then 24 ^ (8 ^ 20) = 24 ^ 28 = 4.
			int hash = styleType + (int)(lineWidth*10);
			hash ^= (styleType<<1) ^ (int)(lineWidth*10);
			cachedHash = hash;
		}

		/**
		 * Transfer data from another key instance.
		 * @param other SimpleStroke
		 */
		public void copyFrom(SimpleStroke other) {
			setParams(other.styleType, other.lineWidth);
		}

		/**
		 * Return the value of the hash code.
		 * @return int
		 */
		public int hashCode() {
			return cachedHash;
		}

		/**
		 * Compare styles to see if the styles are equal.
		 * @param obj Object
		 * @return boolean
		 */
		public boolean equals(Object obj) {
			boolean result = false;
			if (obj instanceof SimpleStroke) {
				SimpleStroke other = (SimpleStroke)obj;
				result = (other.styleType == this.styleType) &&
						   (other.lineWidth == this.lineWidth);
			}
			return result;
		}
	}


	/**
	 * Dash lengths at line width 1; scaleDashes multiplies them by the actual width.
	 */
	private static float[] DOT_SHORT = {2f};
	private static float[] DASH_SHORT = {5f, 2f};
	private static float[] DASH_DOT_SHORT = {5f, 2f, 3f, 2f};
	private static float[] DASH_DOT_DOT = {5f, 2f, 3f, 2f, 3f, 2f};
	private static float[] DASH_LONG = {8f, 3f};
	private static float[] DASH_LONG_DOT = {8f, 4f, 2f, 4f};
	private static float[] DASH_LONG_DOT_DOT = {8f, 4f, 2f, 4f, 2f, 4f};

	/**
	 * The zero-length dash is used only for capType 0, which toCapStyle turns into a round cap, so
	 * each dash is drawn as a dot.
	 */
	private static float[] DOT_GAP = {0f, 2f};
	private static float[] DOT_EVEN = {1f,1f};

	private static float[] DASH_MEDIUM = {4f, 3f};
	private static float[] DASH_MEDIUM_DOT = {4f, 3f, 1f, 3f};
	private static float[] DASH_LONG_ALT = {8f, 3f};
	private static float[] DASH_LONG_DOT_ALT = {8f, 3f, 1f, 3f};
	private static float[] DASH_LONG_DOT_DOT_ALT = {8f, 3f, 1f, 3f, 1f, 3f};

	public StrokeFactory(AbstractSwingView view){
		this.view = view;
		simpleKey = new SimpleStroke();
		detailedKey = new DetailedStroke();
	}

	/**
	 * Either cache may not exist yet, because both are created only on their first lookup.
	 */
	public void clearCaches() {
		if (null != lineCache)
			lineCache.clear();
		if (null != patternCache)
			patternCache.clear();
	}



	/**
	 * Calculate the width of the line
	 * @param info FontInfo
	 * @param style DrawStyle
	 * @return int
	 */
	public int getWidth(FontInfo info, DrawStyle style){
		double width;
		if (style instanceof FillStyle) {
			width = getLineWidth(info,((FillStyle)style).getWidth());
	  } else {
		  width = getLineWidth(info,((PictureStyle)style).getWidth());
	  }
	  // Rounds half up, for example a width of 2.5 becomes 3.
	  return (int)((width+0.5));
	}



	/**
	 * Get the right stroke from the style.
	 * @param info FontInfo
	 * @param style DrawStyle
	 * @return Stroke
	 */
	public Stroke getStroke(FontInfo info, DrawStyle style) {

		Stroke stroke;
		float[] pattern;

		if (style instanceof FillStyle) {
			FillStyle fStyle = (FillStyle)style;
			int modeIndex = fStyle.getStyle();
			float width = getLineWidth(info, fStyle.getWidth());

			simpleKey.setParams(modeIndex, width);
			ObjectCache cache = getLineCache();
			// A hit returns the stroke stored earlier, whose parameters equal those just set on
			// simpleKey.
			stroke = (SimpleStroke)cache.get(simpleKey);

			if (null == stroke){
				// Styles 2 and 3 share the short dot pattern; style 1 and any unknown index give a
				// solid line.
				switch (modeIndex){
				 case 2:
				 case 3:
				    pattern = DOT_SHORT;
				    break;
				 case 4:
						pattern = DASH_SHORT;
						break;
				 case 5:
						pattern = DASH_DOT_SHORT;
						break;
				 case 6:
						pattern = DASH_LONG;
						break;
				 case 7:
						pattern = DASH_LONG_DOT;
						break;
				 case 8:
						pattern = DASH_LONG_DOT_DOT;
						break;
				 case 9:
						pattern = DASH_DOT_DOT;
						break;
				 case 1:
				 default:
						pattern = null;
						break;
				}

				// Fill-style strokes always use butt caps, miter joins and a miter limit of 10,
				// whatever the style.
				stroke = new SimpleStroke(width,BasicStroke.CAP_BUTT,
										  BasicStroke.JOIN_MITER,
										  10f, scaleDashes(pattern, width), 0f);

				((SimpleStroke)stroke).copyFrom(simpleKey);

				// The new stroke has its own copy of the parameters, so the stored key does not
				// change when simpleKey is reused.
				cache.put(stroke, stroke);
			}
		}else {
			PictureStyle pStyle = (PictureStyle)style;
			int modeIndex = pStyle.getStyleType();
			int dashIndex = pStyle.getDashIndex();
			int capType = pStyle.getCapType();
			int joinType = pStyle.getJoinType();
			float width = getLineWidth(info, pStyle.getWidth());

			detailedKey.setParams(modeIndex, dashIndex, capType, joinType, width);
			ObjectCache cache = getPatternCache();
			stroke = (DetailedStroke)cache.get(detailedKey);

			if (null == stroke){
				switch (modeIndex){
					// Styles 1 to 4 return null and nothing is cached, so callers must handle a
					// null stroke and each such request repeats the lookup.
					case 1:
					case 2:
					case 3:
					case 4:
						// these styles get no stroke
						stroke = null ;
						break;
					default:
						switch (dashIndex){
							case 2:
								if (capType==0){
									pattern = DOT_GAP;
								}else{
									pattern = DOT_EVEN;
								}
								break;
							case 6:
								pattern = DASH_MEDIUM;
								break;
							case 7:
								pattern = DASH_LONG_ALT;
								break;
							case 8:
								pattern = DASH_MEDIUM_DOT;
								break;
							case 9:
								pattern = DASH_LONG_DOT_ALT;
								break;
							case 10:
								pattern = DASH_LONG_DOT_DOT_ALT;
								break;
							case 1:
							default:
								pattern = null;
								break;
						}

						// Cap and join codes from the picture style are translated to BasicStroke
						// constants here, unlike the simple path.
						stroke = new DetailedStroke(width,toCapStyle(capType),
													toJoinStyle(joinType),
													10f, scaleDashes(pattern, width), 0f);

						((DetailedStroke)stroke).copyFrom(detailedKey);

						cache.put(stroke, stroke);
						break;
				}
			}
		}

		return stroke;
	}

	private ObjectCache getLineCache() {
		if (null == lineCache) {
			// The cache is tied to the view's cache owner, so it needs a view that can supply one
			// when the first stroke is requested.
			lineCache = new ObjectCache(getDrawContext());
		}
		return lineCache;
	}

	private ObjectCache getPatternCache() {
		if (null == patternCache) {
			patternCache = new ObjectCache(getDrawContext());
		}
		return patternCache;
	}

	private CacheOwner getDrawContext() {
		return view.getCacheOwner();
	}

	/**
	 * Code 0 maps to round, 1 to square and any other value to butt.
	 */
	private static int toCapStyle(int cap) {
		int result;
		switch (cap) {
			case 0:
				       result = BasicStroke.CAP_ROUND;
				       break;
			case 1:
					   result = BasicStroke.CAP_SQUARE;
					   break;
			default:   result = BasicStroke.CAP_BUTT;
						break;
		}
		return  result;
	}

	/**
	 * Code 0 maps to bevel, 1 to miter and any other value to round.
	 */
	private static int toJoinStyle(int style) {
		int result;
		switch (style) {
			case 0:  result = BasicStroke.JOIN_BEVEL;
										   break;
			case 1:  result = BasicStroke.JOIN_MITER;
										   break;
			default:  result = BasicStroke.JOIN_ROUND;
									  break;
		}
		return  result;
	}

	/**
	 * adjust the lineWidth for lineScale, but ensure the min overall width at 1 pixel.
	 * @param layout    LayoutUtil
	 * @param factor    int
	 * @return float
	 */
	private static float getLineWidth(LayoutUtil layout, int factor){
		// Examples: a scaled width of 0.4 becomes 1; a width of 1.5 becomes 2 when the layout is
		// scaled above 300 dpi, and stays 1.5 otherwise.
		float lineWidth = layout.getWidthAt(factor);
		if (lineWidth<1) lineWidth = 1;
		if (lineWidth<2 && layout.isScaled() && layout.getDpi()>300)
			lineWidth = 2;
		return lineWidth;
 }

	private float[] scaleDashes(float[] pattern, float width) {
		// A width of exactly 1 returns the shared static array unchanged; any other width gets a
		// new array, so the static patterns are never modified. For example DASH_SHORT at width 2
		// becomes {10, 4}.
		if (pattern == null || width == 1)
			return pattern;
		else {
			float[] scaled = new float[pattern.length];
			for (int i = 0; i < pattern.length; i++) {
				scaled[i] = pattern[i] * width;
			 }

		  return scaled;
		}
	}
}
