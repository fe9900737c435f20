/*
 * Base for sources described by an XML element. The constructor stores the configuration and, when
 * the node is an Element, takes the element's node name as the source name, and its Description
 * and OutputFile attributes as description and output URI. Setters allow later overrides.
 * getAttributes needs a definition to be present, which only happens for an Element node or after
 * setDefinition.
 */
package com.telletix.swip.impl;

import com.telletix.swip.SwipConfiguration;
import com.telletix.swip.SwipSource;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public abstract class SwipSourceImpl implements SwipSource {

    private String sourceName;
    private String description;
    private String outputUri;
    private SwipConfiguration swipConfiguration;
    private Element definition;

    /**
     * For a null or non-Element node, only the configuration is kept; name, description and URI
     * stay null.
     */
    public SwipSourceImpl(final Node node, final SwipConfiguration swipConfig) {
        this.swipConfiguration = swipConfig;
        if (node instanceof Element) {
            this.definition = (Element)node;
            final Map<String, String> attr = getAttributes();
            sourceName = definition.getNodeName();
            // An attribute absent from the element gives null from the map.
            description = attr.get("Description");
            outputUri = attr.get("OutputFile");
        }
    }

    public Element getDefinition() {
        return definition;
    }

    public void setDefinition(final Element definition) {
        this.definition = definition;
    }

    @Override
    public SwipConfiguration getSwipConfiguration() {
        return this.swipConfiguration;
    }

    public void setSwipConfiguration(final SwipConfiguration swipConfiguration) {
        this.swipConfiguration = swipConfiguration;
    }

    @Override
    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(final String sourceName) {
        this.sourceName = sourceName;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    @Override
    public String getOutputUri() {
        return outputUri;
    }

    public void setOutputUri(final String outputUri) {
        this.outputUri = outputUri;
    }

    /**
     * Copies every attribute into a new name-to-value map on each call, so changing the map does
     * not touch the element.
     */
    public Map<String, String> getAttributes() {
        final Map<String, String> attr = new HashMap<>();
        NamedNodeMap attributeNodes = definition.getAttributes();
        if (attributeNodes != null) {
            for (int i = 0;i < attributeNodes.getLength();i++) {
                Node item = attributeNodes.item(i);
                attr.put(item.getNodeName(), item.getNodeValue());
            }
        }
        return attr;
    }

    /**
     * Reads from any node that is passed in, not from the stored definition; an absent attribute
     * gives the DOM's empty string, and null comes only for a non-Element node.
     */
    protected String getAttribute(final Node node, final String name) {
        if (node instanceof Element) {
            final Element e = (Element)node;
            return e.getAttribute(name);
        }
        return null;
    }
}
