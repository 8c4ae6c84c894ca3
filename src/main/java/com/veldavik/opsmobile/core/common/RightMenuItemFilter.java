package com.veldavik.opsmobile.core.common;

/**
 * One row of the monitor's right-hand filter menu. Section rows carry text of the form
 * "Section-Title".
 */
public class RightMenuItemFilter {

    private String text;
    private boolean selected;

    public RightMenuItemFilter(String text, boolean selected) {
        this.text = text;
        this.selected = selected;
    }

    public String getText() {
        return text;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * The adapter finds section rows through toString, so it returns the text.
     */
    @Override
    public String toString() {
        return text;
    }
}
