/*
 * Creates the dialogs declared by DialogFactory. Each dialog's constructor is chosen by whether
 * the parent is a Frame or a JDialog. Every dialog except the progress dialog gets the
 * DialogConfig last set here.
 */
package seltato;

import java.awt.Frame;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class DialogFactoryImpl implements DialogFactory
{
   /**
    * Stays null until setDialogConfig is called, so dialogs built before then receive null.
    */
   private DialogConfig dialogConfig = null;

    public MessageDialog createInfoDialogWithDetail(Window parentWindow, String title, String text,
                                      String additionalText)
    {
        // Any parent that is neither a Frame nor a JDialog, null included, is replaced by a new
        // JFrame owner.
        if (parentWindow instanceof Frame)
            return new MessageDialog((Frame) parentWindow, title, text, additionalText, dialogConfig);
        else if (parentWindow instanceof JDialog)
            return new MessageDialog((JDialog) parentWindow, title, text, additionalText,
                                     dialogConfig);
        else
           return new MessageDialog(new JFrame(), title, text, additionalText, dialogConfig);
    }

    public MessageDialog createInfoDialog(Window parentWindow, String title, String text) {
       return createInfoDialogWithDetail(parentWindow, title, text, null);
    }

    public MessageDialog createDialog(Window parentComponent, String text) {
       // The title is a fixed text taken from Messages.
       return createInfoDialog(parentComponent, Messages.get(91000067), text);
    }

   public PinDialog createPinDialog(Window parentComponent, PinConfig pinCfg, int counter,
                                    int pinFails, String keyName, boolean startWithSecureKey,
                                    boolean guiTwoBytesPerChar)
   {
      // use a fresh parent frame if the given parent is no longer displayable
      boolean parentReplaced = false;
      // A null parent is left as it is and reaches the JDialog branch below as a null owner.
      if(null != parentComponent)
      {
         // A parent that is no longer displayable is replaced by a fresh frame, and
         // parentReplaced tells the dialog about the replacement.
         if(!parentComponent.isDisplayable())
         {
            parentComponent = new JFrame("PIN dlg parent frame");
            parentReplaced = true;
         }
      }

      // After the replacement step the parent must be a Frame, a JDialog or null; any other Window
      // makes the JDialog cast throw ClassCastException.
      if (parentComponent instanceof Frame)
         return new PinDialog((Frame)parentComponent, parentReplaced,
                              pinCfg, counter, pinFails, keyName,
                              startWithSecureKey, guiTwoBytesPerChar, dialogConfig);
      else
         return new PinDialog((JDialog)parentComponent, parentReplaced,
                              pinCfg, counter, pinFails, keyName,
                              startWithSecureKey, guiTwoBytesPerChar, dialogConfig);
   }

   public SelectionDialog createSelectionDialog(Window parentWindow, SelectionList selectionList,
                                                String title)
   {
      // Same rule as for PIN dialogs: the parent must be a Frame, a JDialog or null, and there is
      // no JFrame fallback here.
      if (parentWindow instanceof Frame)
          return new SelectionDialog((Frame)parentWindow, selectionList, title, dialogConfig);
       else
          return new SelectionDialog((JDialog)parentWindow, selectionList, title, dialogConfig);
    }

   public void setDialogConfig(DialogConfig dialogConfig)
   {
      this.dialogConfig = dialogConfig;
      // The config is also pushed to AuthenticatorRegistry, so both places hold the same object;
      // dialogs created earlier keep the value they were given.
      AuthenticatorRegistry.setDialogConfig(this.dialogConfig);
   }

   public ProgressDialog createProgressDialog(Window parent, String title, int steps, String msg)
   {
      return new ProgressDialog(parent, title, steps, msg);
   }

}
