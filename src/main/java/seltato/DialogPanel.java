/*
 * Builds the shared frame of a dialog page and the fonts and colors that subclasses use.
 * layoutComponents reads colors from the session's configuration, images from the program archive
 * and fonts through the button factory. It adds an optional header image or header color band, an
 * optional bottom line image or colored line, and a message label near the bottom. It must run
 * after the context is set and before subclasses read the protected fonts, colors or
 * buttonFactory. setMessage updates that label, and the text helpers look up messages by numeric
 * id.
 */
package seltato;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class DialogPanel extends BasePanel
    {
    protected Color accentColor=null,
                 backgroundColor=null,
                 foregroundColor=null;
    private JPanel bottomLine=new JPanel(),
                   headerPanel=new JPanel(),
                   footerPanel=new JPanel();
    private ImagePanel headerImage=new ImagePanel(),
                       bottomLineImage=new ImagePanel();
    private JLabel messageLabel=new JLabel();

    protected ButtonFactory buttonFactory;

    protected Font regularFont,
                   italicFont,
                   boldFont,
                   smallBoldFont,
                   largeFont,
                   largeBoldFont;


    public void layoutComponents()
    {
        setLayout(null);
        setSize(20,40);

        messageLabel.setBounds(14, 424, 492, 24);
        add(messageLabel);
        
        // getContext() must already return a manager here; the config and archive fetched now
        // decide which optional parts are added below.
        final AuthConfig config = getContext().getSession().getConfig();
        final JarArchive archive = getContext().getSession().getArchive();

        buttonFactory = getContext().getSession().getButtonFactory();

        // The four regular-size fonts are plain Dialog fonts adjusted by the button factory.
        regularFont = buttonFactory.font(new Font("Dialog", Font.PLAIN, 12));
        italicFont = buttonFactory.font(new Font("Dialog", Font.ITALIC, 12));
        boldFont = buttonFactory.font(new Font("Dialog", Font.BOLD, 12));
        smallBoldFont = buttonFactory.font(new Font("Dialog", Font.BOLD, 11));
        // The large fonts are not passed through buttonFactory.
        largeFont = new Font("Dialog", Font.PLAIN, 14);
        largeBoldFont = new Font("Dialog", Font.BOLD, 14);

        this.backgroundColor = config.getBackgroundColor();
        this.setBackground(backgroundColor);

        this.foregroundColor = config.getForegroundColor();
        this.setForeground(foregroundColor);

        this.accentColor=config.getAccentColor();
       
        // The header image is added only when the archive has that entry; its height comes from
        // the configuration and its width is fixed at 539.
        if(archive.readEntry("gfx/dialogheader.gif") != null)
           {
        	int headerHeight = getContext().getSession().getConfig().getHeaderHeight();
        	headerImage.setArchive(archive);
            headerImage.setImage("gfx/dialogheader.gif");
            headerImage.setBounds(0,0,539,headerHeight);
            add(headerImage);
            }

        if(archive.readEntry("gfx/dialogbottomline.gif") != null)
           {
            bottomLineImage.setArchive(archive);
            bottomLineImage.setImage("gfx/dialogbottomline.gif");
            bottomLineImage.setBounds(0,420,539,2);
            add(bottomLineImage);
            }

        // A header color adds a plain band 24 pixels high across the top, in the same area a
        // header image would cover.
        if (config.hasHeaderColor())
            {
            final Color headerColor = config.getHeaderColor();

            headerPanel.setBackground(headerColor);
            headerPanel.setBounds(0,0,539,24);
            headerPanel.setLayout(null);
            add(headerPanel);
            }

        if(config.hasBottomLineColor())
           {
           final Color bottomLineColor = config.getBottomLineColor();
           bottomLine.setBackground(bottomLineColor);
           bottomLine.setBounds(0,425,539,2);
           bottomLine.setLayout(null);
           add(bottomLine);
           }
        
        // With message colors configured, the label is recolored and resized to width 502 and the
        // configured height.
        if(config.hasMessageColors())
           {
           final Color messageBackground = config.getMessageBackground();
           final Color messageForeground = config.getMessageForeground();
           final int messageHeight = config.getMessageHeight();

           messageLabel.setBackground(messageBackground);
           messageLabel.setForeground(messageForeground);
           messageLabel.setText("...");
           messageLabel.setBounds(14,424,502,messageHeight);
           add(messageLabel);
           }
        
        // Replaces the placeholder text set above, so the label starts without a message.
        setMessage("");
   	}

    public void setDialogTitle(final String title)
    	{
    	// The title is built from session text 93090000, a space, the given title and a fixed
    	// suffix.
    	super.setTitle(getContext().getSession().getText(93090000)
    			+ " " + title + " - WelroRen SecAuthenticator");
    	}

    public void setMessage(String message)
        {
        messageLabel.setText(message);
        messageLabel.repaint();
        }

    public String getText(final int id)
       {
       // Unlike setDialogTitle, these read the static Messages table and not the session's texts.
       return Messages.get(id);
       }

   public String getFormattedText(final int id,final String parameter)
     {
     return Messages.get(id, parameter);
    }
	}
