package com.selnotia.format.color;

import com.selnotia.layout.color.ColorParser;
import com.selnotia.sheet.ThemeColorScheme;
import com.selnotia.sheet.XmlReaderBase;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads DrawingML colors of a book being read: scheme colors are those of the book's theme (the
 * standard theme's where it defines none), and the changes of the color last resolved (alpha,
 * lumMod, ...) are kept for getModifier.
 */
public class ColorResolver extends ColorParser {

	private static final String[] SCHEME_NAMES = { "dk1", "lt1", "dk2", "lt2", "accent1", "accent2", "accent3",
			"accent4", "accent5", "accent6", "hlink", "folHlink", "tx1", "tx2", "bg1", "bg2" };

	private final HashMap<String, Integer> modifiers = new HashMap<String, Integer>();

	/** A resolver over the theme of the book reader reads (the standard theme for none). */
	public ColorResolver(XmlReaderBase reader) {
		super(getDefault());
		ThemeColorScheme theme = reader != null ? reader.getTheme() : null;
		if (theme != null) {
			for (String name : SCHEME_NAMES) {
				if (theme.hasColor(name) || (name.startsWith("bg") && theme.hasColor("lt" + name.charAt(2))))
					setSchemeColor(name, theme.getColor(name).getRGB());
			}
		}
	}

	/**
	 * The color parent holds (its first color child: srgbClr, schemeClr, ...) as 0xRRGGBB, -1 when
	 * it holds none; the changes the color carries are kept for getModifier.
	 */
	public int resolve(Element parent) {
		modifiers.clear();
		if (parent != null) {
			for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() != Node.ELEMENT_NODE)
					continue;
				for (Node m = n.getFirstChild(); m != null; m = m.getNextSibling()) {
					if (m.getNodeType() != Node.ELEMENT_NODE)
						continue;
					Element e = (Element) m;
					String name = e.getNodeName();
					name = name.substring(name.indexOf(':') + 1);
					String val = e.getAttribute("val");
					try {
						if (val.length() > 0)
							modifiers.put(name, Integer.valueOf(val.endsWith("%")
									? (int) Math.round(Double.parseDouble(val.substring(0, val.length() - 1)) * 1000)
									: Integer.parseInt(val.trim())));
					} catch (NumberFormatException ignored) {
						// a change with no number is left out
					}
				}
				break;
			}
		}
		return parse(parent);
	}

	/**
	 * The value of a change of the color last resolved (see ColorConstants); when it carried none,
	 * 100000 for alpha (opaque) and 0 for the others.
	 */
	public int getModifier(String name) {
		Integer v = modifiers.get(name);
		if (v != null)
			return v.intValue();
		return ColorConstants.ALPHA.equals(name) ? 100000 : 0;
	}
}
