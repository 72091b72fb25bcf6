package seltato;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.swing.JPanel;

public class SidebarPanel extends BasePanel {

  /**
   * Children added to menuPanel, such as topStripPanel, are positioned relative to it, not to the
   * sidebar.
   */
  protected JPanel menuPanel = new JPanel();
  private JPanel topStripPanel = new JPanel();
  private JPanel spacerPanel = new JPanel();
  private ImagePanel topLine = new ImagePanel();
  private JPanel middleBar = new JPanel();
  private ImagePanel headerImage = new ImagePanel();
  private ImagePanel footerImage = new ImagePanel();
  private ImagePanel topRightImage = new ImagePanel();
  private ImagePanel bottomRightImage = new ImagePanel();

  private JPanel leftBar = new JPanel();
  private ImagePanel leftSpacerImage = new ImagePanel();
  protected ImagePanel licenseLink;
  private ImagePanel copyrightLabel = new ImagePanel();
  private ImagePanel logoImage = new ImagePanel();

  /**
   * Holds one Vector of components per group index, filled by addComponentToGroup.
   */
  private Vector componentGroups = new Vector();
  protected Color highlightColor = new Color(156, 207, 255);
  protected Color backgroundColor = Color.lightGray;

  public void layoutComponents() {
    // A null layout means every child needs explicit bounds, and nothing is resized automatically.
    setLayout(null);

    menuPanel.setLayout(null);
    menuPanel.setBounds(0, 72, 166, 322);
    add(menuPanel);

    AuthConfig uiCfg = getContext().getSession().getConfig();
    JarArchive archive = getContext().getSession().getArchive();
    ButtonFactory buttonFactory = getContext().getSession().getButtonFactory();
    Cursor crsHand = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

    setBackground(uiCfg.getBackgroundColor());
    Color c = uiCfg.getMenuBackgroundColor();

    menuPanel.setBackground(c);

    if (uiCfg.isTopStripEnabled()) {
      c = uiCfg.getTopStripColor();
      topStripPanel.setBackground(c);
      topStripPanel.setBounds(0, 0, 15, 327);
      topStripPanel.setLayout(null);
      menuPanel.add(topStripPanel);
    }

    // top right corner image
    if (archive.readEntry("gfx/dBogOb.gif") != null) {
      int h = uiCfg.getTopRightImageHeight();
      topRightImage.setArchive(archive);
      topRightImage.setImage("gfx/dBogOb.gif");
      topRightImage.setForeground(Color.white);
      topRightImage.setBounds(166, 0, 40, h);
      add(topRightImage);
    }

    // Top line
    if (archive.readEntry("gfx/selecttopline.gif") != null) {
      topLine.setArchive(archive);
      topLine.setImage("gfx/selecttopline.gif");
      topLine.setBounds(0, 0, 166, 5);
      add(topLine);
    }

    if (archive.readEntry("gfx/authLogo.gif") != null) {
      int x = uiCfg.getLogoX();
      int w = uiCfg.getLogoWidth();
      int h = uiCfg.getLogoHeight();

      logoImage.setCursor(crsHand);
      logoImage.setArchive(archive);
      logoImage.setImage("gfx/authLogo.gif");
      logoImage.setForeground(Color.white);
      logoImage.setBounds(x, 0, w, h);
      add(logoImage);
    }

    // Create a left spacer image between left border and menu
    if (archive.readEntry("gfx/selectspacerleft.gif") != null) {
      leftSpacerImage.setArchive(archive);
      leftSpacerImage.setImage("gfx/selectspacerleft.gif");
      leftSpacerImage.setBounds(0, 0, 15, 47);
      add(leftSpacerImage);
    }

    if (uiCfg.isLeftBarEnabled()) {
      c = uiCfg.getLeftBarColor();
      int h = uiCfg.getLeftBarHeight();
      leftBar.setBackground(c);
      leftBar.setBounds(0, 0, 15, h);
      leftBar.setLayout(null);
      add(leftBar);
    }

    // header
    headerImage.setArchive(archive);
    headerImage.setImage("gfx/nOb.gif");
    headerImage.setForeground(Color.white);
    headerImage.setBounds(0, 47, 166, 25);
    add(headerImage);

    // middle line
    if (uiCfg.isMiddleBarEnabled()) {
      c = uiCfg.getMiddleBarColor();
      int y = uiCfg.getMiddleBarY();
      int h = uiCfg.getMiddleBarHeight();
      middleBar.setBackground(c);
      middleBar.setBounds(0, y, 166, h);
      middleBar.setLayout(null);
      add(middleBar);
    }

    // footer above licence link
    if (archive.readEntry("gfx/nUnt.gif") != null) {
      footerImage.setArchive(archive);
      footerImage.setImage("gfx/nUnt.gif");
      footerImage.setForeground(Color.white);
      footerImage.setBounds(0, 416, 166, 17);
      add(footerImage);
    }

    if (archive.readEntry("gfx/dBogUnt.gif") != null) {
      bottomRightImage.setArchive(archive);
      bottomRightImage.setImage("gfx/dBogUnt.gif");
      bottomRightImage.setForeground(Color.white);
      bottomRightImage.setBounds(166, 425, 40, 38);
      add(bottomRightImage);
    }

    // Built by the session's button factory at 166 by 22 pixels, then moved to y 394, just under
    // the menu panel.
    licenseLink = buttonFactory.createButton("gfx/nLiz.gif", null, null,
                                           3,
                                           Messages.get(91000044), 166, 22);
    licenseLink.setLocation(0, 394);
    add(licenseLink);

    // copyright line
    copyrightLabel.setArchive(archive);
    copyrightLabel.setImage("gfx/copyright.gif");
    copyrightLabel.setCursor(crsHand);
    copyrightLabel.setBounds(0, 433, 166, 12);
    add(copyrightLabel);

    // One handler serves all three clickable parts and tells them apart by event source.
    MouseHandler eventHandler = new MouseHandler();

    licenseLink.addMouseListener(eventHandler);
    logoImage.addMouseListener(eventHandler);
    copyrightLabel.addMouseListener(eventHandler);

    onOpen();
  }

  @Override
  public void onOpen() {
    repaint();
    // Toolkit.sync flushes the window system's pending graphics state after the repaint request.
    getToolkit().sync();
  }

  /**
   * Groups are created one at a time: when groupID is past the end, a single new Vector is
   * appended. groupID must therefore be an existing index or the next free one; for example, with
   * two groups, ID 2 creates the third, while ID 3 would leave elementAt(3) out of range.
   */
  public void addComponentToGroup(int groupID, java.awt.Component c) {
    // if the group does not exist yet create it
    if (componentGroups.size() < groupID + 1)
      componentGroups.addElement(new Vector());
    // add the component to the group
    ((Vector)componentGroups.elementAt(groupID)).addElement(c);
  }

  /**
   * Shows the authenticator's licence.
   *
   * @param e User's event.
   */
  final void showLicense(MouseEvent e) {
    // Display licence
    JarArchive archive = getContext().getSession().getArchive();
    getContext().getWindow();
    byte[] byteLicence = archive.readEntry("signature/lizenz.txt");
    String sLicence;
    try {
      // The licence text is stored in the archive as UTF-8 bytes. Every JVM must support UTF-8, so
      // the catch only satisfies the checked exception.
      sLicence = new String(byteLicence, "UTF-8");
    }
    catch (UnsupportedEncodingException ex) {
      throw new IllegalStateException("JVM does not know UTF-8: " +
                                      ex.getMessage());
    }

    // The licence dialog is shown only when the current context title does not contain "Info".
    if (getContext().getTitle().indexOf("Info") < 0)
      showDialog(getContext().getSession()
                                        .getText(10140001), sLicence, null);
  }

  /**
   * Handles the click on the "logo image."
   *
   * @param e User's event.
   */
  final void openSupportLink(MouseEvent e) {
    String url = getContext().getSession().getConfig().getLogoLinkUrl();
    // Without a configured link URL, a click on the logo does nothing.
    if (null != url) {
      getContext().getSession().showUrl(url, "_blank");
    }
  }

  /**
   * Handles the click on the copyright line.
   *
   * @param e User's event.
   */
  final void openCompanyWebsite(MouseEvent e) {
    // The address is fixed here rather than read from the configuration, and "_blank" is passed as
    // the target, as for the logo link.
    getContext().getSession().showUrl("http://www.vendor.example", "_blank");
  }

  /**
   * Forwards user's events to the event handler of this class.
   */
  class MouseHandler extends java.awt.event.MouseAdapter {

    @Override
    public void mouseReleased(java.awt.event.MouseEvent e) {

      Object source = e.getSource();

      // Sources are compared by identity with the fields, so a release on any other component is
      // ignored.
      if (source == licenseLink) {
        showLicense(e);
      }
      else if (source == logoImage) {
        openSupportLink(e);
      }
      else if (source == copyrightLabel) {
        openCompanyWebsite(e);
      }
    }
  }
}
