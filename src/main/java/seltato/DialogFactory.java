/*
 * Declares how message, PIN, selection and progress dialogs are built, each with a parent window.
 * It also declares a setter for the dialog configuration, which the implementing class hands to
 * the dialogs it creates.
 */
package seltato;

import java.awt.Window;

public interface DialogFactory {
    MessageDialog createInfoDialog(Window parentWindow, String title,
                                   String text);

    MessageDialog createDialog(Window parentComponent, String text);

    PinDialog createPinDialog(Window parentComponent, PinConfig pinCfg,
                              int counter, int pinFails, String keyName,
                              boolean startWithSecureKey, boolean guiTwoBytesPerChar);

    SelectionDialog createSelectionDialog(Window parentWindow, SelectionList selectionList,
                                          String title);

    void setDialogConfig(DialogConfig dialogConfig);

    ProgressDialog createProgressDialog(Window parent, String title, int steps, String msg);

}
