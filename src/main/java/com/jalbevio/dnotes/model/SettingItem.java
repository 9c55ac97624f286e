/*
 * Describes one adjustable setting row: an icon, a title, an id, a display order, and a numeric
 * range with a unit and step chosen by its SettingType. Its checked and enabled flags start false.
 */
package com.jalbevio.dnotes.model;

import android.graphics.drawable.Drawable;

public class SettingItem {
    private final Drawable icon;
    private final String title;
    private final int id;
    private SettingType type;
    /**
     * Stays empty unless applyType assigns a unit; every assigned unit begins with a space.
     */
    private String unit = "";
    private int order, minValue, maxValue;
    private int step = 1;
    private boolean checked = false;
    private boolean enabled = false;

    public enum SettingType {
        NOTE_TEXT_SIZE,
        WIDGET_TEXT_SIZE,
        NOTE_PREVIEW_LINES,
        WIDGET_BACKGROUND_OPACITY,
        ATTACHMENT_COLUMNS
    }

    /**
     * applyType runs before order is stored. A null type throws NullPointerException in the
     * switch.
     */
    public SettingItem(SettingType type, int id, Drawable icon, String title, int order) {
        this.id = id;
        this.type = type;
        this.icon = icon;
        this.title = title;

        applyType(type);

        this.order = order;
    }

    /**
     * Sets the allowed range and unit for each type; for example, WIDGET_BACKGROUND_OPACITY gives
     * 0 to 100 with unit " %". NOTE_PREVIEW_LINES and ATTACHMENT_COLUMNS keep the empty unit. The
     * step stays 1 unless setStep changes it.
     */
    private void applyType(SettingType type) {
        switch (type) {
            case NOTE_TEXT_SIZE:
                minValue = 10;
                maxValue = 25;
                unit = " sp";
                break;
            case WIDGET_TEXT_SIZE:
                minValue = 8;
                maxValue = 40;
                unit = " sp";
                break;
            case NOTE_PREVIEW_LINES:
                minValue = 0;
                maxValue = 50;
                break;
            case WIDGET_BACKGROUND_OPACITY:
                minValue = 0;
                maxValue = 100;
                unit = " %";
                break;
            case ATTACHMENT_COLUMNS:
                minValue = 1;
                maxValue = 6;
                break;
        }
    }

    public int getId() {
        return id;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public int getMaxValue() {
        return this.maxValue;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getMinValue() {
        return this.minValue;
    }

    public String getUnit() {
        return this.unit;
    }

    public String getTitle() {
        return this.title;
    }

    public Drawable getIcon() {
        return this.icon;
    }

    public boolean isChecked() {
        return this.checked;
    }

    public int getOrder() {
        return this.order;
    }

    public int getStep() {
        return this.step;
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
