/*
 * Serializable holder for one String value; it starts as null, and getValue returns whatever
 * setValue last stored.
 */
package seltato;

import java.io.Serializable;

public class ValueHolder implements Serializable {

   private static final long serialVersionUID = 100010L;
   private String value = null;
   private Boolean flag = null;

   public ValueHolder() {
   }

   public void setValue(String value) {
      this.value = value;
   }

   public String getValue() {
      return this.value;
   }

}
