/*
 * Runs the smartcard login dialogs. initialize registers the wizard as a card listener with the
 * session and opens the init panel, and createPanel builds each panel from its id when asked. Card
 * events arriving through forward and proceed are passed on to an optional listener set with
 * setListener. The flow ends in close on cancel, in finish when LoginPermissionPanel's LoginThread
 * completes a login, or in navigateTo on error, and each of these drops the listener and clears
 * the panels.
 */
package seltato;

import java.awt.Window;
import java.beans.PropertyVetoException;

import javax.swing.JApplet;
import javax.swing.JDialog;
import javax.swing.JFrame;

public final class SmartcardWizard extends ProcessManager implements CardListener {

  private CardListener listener;
  
  public SmartcardWizard(JFrame parent) {
    super(parent);
  }
  
  public SmartcardWizard(JDialog parent) {
    super(parent);
  }

  public SmartcardWizard(Window window,  JApplet applet) {
    super(window, applet);
  }
  
  @Override
  public void initialize(SeltaToSession aSession) throws SeltaToException {
    super.initialize(aSession);
    aSession.addCardListener(this);
    setCurrentPanel("DlgInitSmartcard");
    showCurrentPanel();  
  }


  /**
   * Set a listener that card events are forwarded to.
   */
  public void setListener(CardListener aListener) {
    listener = aListener;
  }

  @Override
  public BasePanel createPanel(String panelId) {
    BasePanel instance = null;
    // A null or unknown id yields null.
    if (null != panelId && null == instance) {
      if (panelId.equals("DlgInitSmartcard")) {
        instance = createInitPanel();
      }
      else
      if (panelId.equals("DlgEpaPermisCertDetails")) {
        instance = createCertDetailsPanel();
      }
      else
      if (panelId.equals("DlgEpaPermissions")) {
        instance = createPermissionPanel();
      }
      else
      if (panelId.equals("SelectInitSmartcard")) {
        instance = createSelectInitPanel();
      }
      else
      if (panelId.equals("Info")) {
        instance = createInfoPanel();
      }
    }
    return instance;
  }
  

  /**
   * Each factory method sets the context before layoutComponents, because panels read the session
   * through the context while laying out.
   */
  public BasePanel createSelectInitPanel() {
    SelectInitPanel panel = new SelectInitPanel();
    panel.setContext(this);
    panel.layoutComponents();
    return panel;
  }

  public BasePanel createInitPanel() {
    CardLoginPanel panel = new CardLoginPanel();
    panel.setContext(this);
    panel.layoutComponents();
    panel.setDialogTitle(getSession().getText(91000042));
    panel.setParentPanel("SelectInitSmartcard");
    panel.setMode(0);
    return panel;
  }

  public BasePanel createPermissionPanel() {
    LoginPermissionPanel panel = new LoginPermissionPanel();
    panel.setContext(this);
    panel.layoutComponents();
    panel.setDialogTitle(getSession().getText(93160029));
    panel.setParentPanel("SelectInitSmartcard");
    panel.setMode(0);
    return panel;
  }
  
  public BasePanel createCertDetailsPanel() {
    PermissionsPanel panel = new PermissionsPanel();
    panel.setContext(this);
    panel.layoutComponents();
    panel.setDialogTitle(getSession().getText(93150010));
    panel.setParentPanel("SelectInitSmartcard");
    panel.setMode(0);
    return panel;
  }
  
  public BasePanel createInfoPanel() {
    DetailsPanel panel = new DetailsPanel();
    panel.setContext(this);
    panel.layoutComponents();
    panel.setParentPanel("SelectInitSmartcard");
    // The info panel receives the pending-details id here, and its back button and retry later
    // reopen it.
    panel.setPendingDetails(getPendingDetails());
    panel.setMode(-1);
    return panel;
  }


  @Override
  public void showHelp() {
  		String page = getSession().getConfig().getHelpPage();
    	getSession().showUrl(page, "help");
  }

  public void forward(CardSlot slot, SmartCard card, ChangeEvent event) throws PropertyVetoException {
    // Events are dropped while no listener is set, which is also the case after close, finish or
    // navigateTo.
    if (null != listener)
      listener.forward(slot, card, event);
  }

  public void proceed() {
    if (null != listener)
      listener.proceed();
  }

  @Override
  public void close() {
    SeltaToSession session = getSession();
    session.onCancel();
    session.startCardMonitor();
    listener = null;
    clearPanels();
  }

  public void finish(SessionToken token) {
      // The token is stored and monitoring restarted only when the session reports that it is
      // authenticated; the panels are cleared in either case.
      if (getSession().isAuthenticated()) {
      listener = null;
      SeltaToSession session = getSession();
      session.setSessionToken(token);
      session.startCardMonitor();
    }
    Logger.log("Removing window listener.");
    clearPanels();
  }

  /**
   * Reports the panel id to the session as an error, then ends the wizard as close does, but
   * without cancelling the session or restarting the card monitor.
   */
  public void navigateTo(String panelId) {
      getSession().onError(panelId);
      listener = null;
      clearPanels();
  }  

}
