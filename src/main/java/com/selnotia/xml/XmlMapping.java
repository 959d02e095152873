package com.selnotia.xml;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The namespaces a reader understands: one default namespace for unprefixed element names, and
 * prefixes for the rest. An enum constant named prefix_local, such as r_id or vt_lpwstr, stands for
 * the name local in the namespace bound to prefix.
 */
public class XmlMapping {

    private final String defaultNamespace;
    private final HashMap prefixes = new HashMap();

    public XmlMapping(String defaultNamespace) {
        this.defaultNamespace = defaultNamespace;
    }

    public void addNamespace(String prefix, String uri) {
        prefixes.put(prefix, uri);
    }

    public void addPrefix(String prefix, String uri) {
        addNamespace(prefix, uri);
    }

    public void declare(String prefix, String uri) {
        addNamespace(prefix, uri);
    }

    public String getDefaultNamespace() {
        return defaultNamespace;
    }

    /**
     * @return the namespace bound to prefix, or null when the prefix is not declared
     */
    public String getNamespace(String prefix) {
        return (String) prefixes.get(prefix);
    }

    /**
     * A mapping that knows the prefixes of both. The default namespace of other wins when it has
     * one, and so do its prefixes; a null other gives this mapping itself.
     */
    public XmlMapping combine(XmlMapping other) {
        if (other == null) {
            return this;
        }
        XmlMapping combined = new XmlMapping(other.defaultNamespace != null ? other.defaultNamespace : defaultNamespace);
        combined.prefixes.putAll(prefixes);
        for (Iterator it = other.prefixes.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            combined.prefixes.put(e.getKey(), e.getValue());
        }
        return combined;
    }
}
