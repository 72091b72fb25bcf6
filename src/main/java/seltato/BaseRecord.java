package seltato;

import java.io.Serializable;

/**
 * Base of the serializable records; a record names its attributes.
 */
public abstract class BaseRecord implements Serializable {

   /**
    * @return the names of the attributes of the record
    */
   public abstract String[] getAttributeNames();
}
