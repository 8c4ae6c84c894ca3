/*
 * Pairs an adjustment amount with a note, and names their two column keys. toString gives e.g.
 * "{amount=250 | note=late}" for amount 250 and note "late".
 */
package com.veldavik.opsmobile.core.common;

public class DynamicAdjustment {

    public static final String AMOUNT = "dynamic_adjust_amount";
    public static final String NOTE = "dynamic_adjust_note";

    /**
     * Amount first, then note, the same order as the constructor.
     */
    public static final String[] COLUMNS = {AMOUNT, NOTE};

    private int amount;
    private String note;

    public DynamicAdjustment(int amount, String note) {
        this.amount = amount;
        this.note = note;
    }

    public int getAmount() {
        return amount;
    }

    public String getNote() {
        return note;
    }

    @Override
    public String toString() {
        return new StringBuilder()
            .append("{amount=")
            .append(amount)
            .append(" | note=").append(note)
            .append("}")
            .toString();
    }
}
