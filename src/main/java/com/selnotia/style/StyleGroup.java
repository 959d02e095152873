/*
 * Names the six groups that each StyleProperty belongs to.
 */
package com.selnotia.style;

public enum StyleGroup {
	NUMBER, ALIGNMENT, FONT, BORDER, FILL, PROTECTION
}
