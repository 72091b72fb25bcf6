package seltato;

import javax.swing.JProgressBar;

/**
 * The bar that shows the wizard is busy, e.g. while the card is read.
 */
public class ProgressIndicator extends JProgressBar {
}
