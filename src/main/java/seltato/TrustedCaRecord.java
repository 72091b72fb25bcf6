/*
 * Record holding a name, a schedule ID and a Vector of context types, and reporting six attribute
 * names through getAttributeNames.
 */
package seltato;

import java.util.Vector;

public class TrustedCaRecord extends BaseRecord {

   private static final long serialVersionUID = 100021L;
   private String name;
   /**
    * Boxed Long, so an unset schedule stays null.
    */
   private Long scheduleId;
   private Vector sigContextTypes;
   /**
    * A shared static array that getAttributeNames returns as it is on every call.
    */
   private final static String[] attributeNames = {
      "TrustedCAID", "Name", "Description", "OCSPUrl", "ScheduleId",
      "SigContextTypeId"};

   @Override
   public String[] getAttributeNames() {
      return attributeNames;
   }

   // Setters and Getters:
   public void setName(String name) {
      this.name = name;
   }

   public String getName() {
      return this.name;
   }

   public void setScheduleId(Long id) {
      this.scheduleId = id;
   }

   public Long getScheduleId() {
      return this.scheduleId;
   }

   public void setSigContextTypes(Vector types) {
      this.sigContextTypes = types;
   }
}
