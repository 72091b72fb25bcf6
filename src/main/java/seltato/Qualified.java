/*
 * Names with an optional prefix that can resolve prefixes to namespace URIs.
 */
package seltato;

public abstract interface Qualified {
    public abstract String getPrefix();

    public abstract String getLocalName();

    public abstract String lookupNamespace(String prefix);
}
