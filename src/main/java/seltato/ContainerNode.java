/*
 * Base for nodes that hold children, serialize to XML and expose namespace maps.
 */
package seltato;

import java.text.ParseException;
import java.util.TreeMap;

public abstract class ContainerNode extends Node {
    public abstract String toXml() throws ParseException;

    public abstract TreeMap getNamespaces();
}
