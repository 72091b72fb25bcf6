/*
 * Contract for objects that return a text label through getLabel.
 */
package seltato;

public interface Labeled
{
   public String getLabel();
}
