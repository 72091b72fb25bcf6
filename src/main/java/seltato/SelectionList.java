package seltato;

/**
 * The choices of a selection dialog and the one chosen.
 */
public class SelectionList {

    private final String[] choices;

    private int selected;

    /**
     * @param choices the texts of the choices
     * @param selected the index of the choice chosen at first, or -1 for none
     */
    public SelectionList(String[] choices, int selected) {
        this.choices = choices;
        this.selected = selected;
    }

    public String[] getChoices() {
        return choices;
    }

    /**
     * @return the index of the chosen choice, or -1 if none is chosen
     */
    public int getSelectedIndex() {
        return selected;
    }

    public void setSelectedIndex(int selected) {
        this.selected = selected;
    }
}
