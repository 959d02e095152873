package com.selnotia.xml;

import java.util.HashMap;

/**
 * Maps qualified XML names to the constants of one enum, by the naming rule of XmlMapping.
 * Unprefixed attributes have no namespace, so an unprefixed attribute constant matches a name in
 * no namespace; an unprefixed element constant matches a name in the default namespace.
 */
public class XmlBinding {

    private final HashMap names = new HashMap();
    private final boolean attribute;

    public XmlBinding(Class enumClass, XmlMapping mapping, boolean isAttribute) {
        this.attribute = isAttribute;
        Object[] constants = enumClass.getEnumConstants();
        for (int i = 0; i < constants.length; i++) {
            Enum constant = (Enum) constants[i];
            String name = constant.name();
            int sep = name.indexOf('_');
            String uri = null;
            if (sep > 0 && mapping != null) {
                uri = mapping.getNamespace(name.substring(0, sep));
            }
            if (uri != null) {
                names.put(key(uri, name.substring(sep + 1)), constant);
            } else if (isAttribute) {
                names.put(key(null, name), constant);
            } else {
                names.put(key(mapping != null ? mapping.getDefaultNamespace() : null, name), constant);
            }
        }
    }

    private static String key(String uri, String localName) {
        return (uri == null ? "" : uri) + '|' + localName;
    }

    public boolean isAttribute() {
        return attribute;
    }

    /**
     * @return the constant for the name, or null when the enum has none
     */
    public Enum lookup(String namespaceUri, String localName) {
        return (Enum) names.get(key(namespaceUri, localName));
    }
}
