/*
 * Builds the sidebar for the smartcard setup step, using either factory-made text buttons or a
 * prepared image, depending on whether the session's archive contains a particular image entry.
 */
package seltato;

import java.awt.Font;

public class SelectInitPanel extends SidebarPanel {

    private ImagePanel topButton;
    private ImagePanel bottomButton;
    private StyledLabel label = new StyledLabel();
    
    /**
     * Create components, set layout and add them to the panel.
     */
    @Override
    public void layoutComponents() {
        super.layoutComponents();
        setLayout(null);
        setSize(206, 450);
        JarArchive archive = getContext().getSession().getArchive();
        ButtonFactory buttonFactory = getContext().getSession().getButtonFactory();
        int sidebarHeight = getContext().getSession().getConfig().getSidebarHeight();
        // With the image missing, two buttons are stacked: a 28-pixel top one and a highlighted
        // bottom one filling the rest of the sidebar height. For example, a height of 450 gives
        // the bottom button 422 pixels.
        if(null == archive.readEntry("gfx/nInit1On.gif")) {
            int topHeight = 28;
            topButton = buttonFactory.createButton(null, null, null, 0, 
                    Messages.get(93070027),
                    166,
                    topHeight);
            topButton.setBounds(0, 0, 166, topHeight);
            menuPanel.add(topButton);
            bottomButton = buttonFactory.createButton(null, null, null, 2, 
                    Messages.get(91000042),
                    166,
                    sidebarHeight - topHeight);
            bottomButton.setBounds(0, topHeight, 166, sidebarHeight - topHeight);
            bottomButton.setHighlighted(true);
        }
        else {
            // Otherwise a single image panel covers the full sidebar height.
            bottomButton = new ImagePanel();
            bottomButton.setFont(new Font("Dialog", Font.BOLD, 14));
            bottomButton.setBounds(0, 0, 166, sidebarHeight);
            bottomButton.setArchive(archive);
            bottomButton.setImage("gfx/nInit1On.gif");
        }
        // The bottom element is added in both branches, while the top button exists only in the
        // first.
        menuPanel.add(bottomButton);

        addComponentToGroup(0, label);
    }
}
