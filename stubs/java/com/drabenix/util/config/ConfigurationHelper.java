/*
 * Stand-in for the maker's util library (com.drabenix.util.config), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class ConfigurationHelper {

    private ConfigurationHelper() {
    }

    /**
     * One ConfigurationData per child element of the root, in document order; its properties
     * are the name and value attributes of that child's "property" elements.
     */
    public static List<ConfigurationData> getMultiConfigurationData(Element root) {
        List<ConfigurationData> result = new ArrayList<ConfigurationData>();
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Properties properties = new Properties();
            for (Node p = child.getFirstChild(); p != null; p = p.getNextSibling()) {
                if (p.getNodeType() == Node.ELEMENT_NODE && "property".equals(p.getNodeName())) {
                    Element property = (Element) p;
                    properties.setProperty(property.getAttribute("name"), property.getAttribute("value"));
                }
            }
            result.add(new ConfigurationData(child.getNodeName(), properties));
        }
        return result;
    }
}
