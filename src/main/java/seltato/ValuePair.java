/*
 * Serializable pair of a string key and a string value, read through its two getters.
 */
package seltato;

import java.io.Serializable;

public class ValuePair implements Serializable {
    private static final long serialVersionUID = 100004L;
    private String key;
    private String value;

    public String getKey() {
        return this.key;
    }

    public String getValue() {
        return this.value;
    }
}
