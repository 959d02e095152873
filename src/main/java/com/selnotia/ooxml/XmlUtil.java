package com.selnotia.ooxml;

import com.selnotia.xml.DomUtil;

/**
 * The DOM helpers under the name the XLSX reader uses for them.
 */
public final class XmlUtil extends DomUtil {

    private XmlUtil() {
    }
}
