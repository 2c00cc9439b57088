/*
 * Holds one product option: its kind (picker, text or date), whether it is required, a custom
 * property or price-affecting, its list of values and the shopper's selection. The selection has
 * two forms: selectedValue holds a single choice, and selectedValues is filled only by
 * setSelectedValue, which toggles values in it when the display type is checkbox. Passing null to
 * setSelectedValue clears both forms. For options that are not checkboxes, selectedValues is left
 * as it is and only selectedValue changes.
 */
package com.qualaro.model;

import java.util.ArrayList;
import java.util.List;

/** An option of a product (e.g. size), its values and the shopper's choice. */
public class ProductOption {

    public static class OptionType {
        public static final String GENERAL_PICKER = "picker";
        public static final String TEXT_INPUT = "text";
        public static final String DATE = "date";
    }

    public static class DisplayType {
        public static final String CHECK_BOX = "checkbox";
    }

    public String id;
    public String name;
    /**
     * A new option is a general picker unless its type is set otherwise.
     */
    public String type = OptionType.GENERAL_PICKER;
    /**
     * Starts empty, so setSelectedValue only toggles once this is set to "checkbox".
     */
    public String displayType = "";
    public boolean required;
    /** A line-item property the shopper fills in, not a variant option. */
    public boolean customProperty;
    public boolean affectsPrice;
    /**
     * setValues replaces this list itself, and addValue then appends to whichever list is current.
     */
    private List<OptionValue> values = new ArrayList<>();
    private OptionValue selectedValue;
    private List<OptionValue> selectedValues = new ArrayList<>();

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getDisplayType() {
        return displayType;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isOptional() {
        return !required;
    }

    public boolean isCustomProperty() {
        return customProperty;
    }

    public boolean affectsPrice() {
        return affectsPrice;
    }

    public List<OptionValue> getValues() {
        return values;
    }

    public void setValues(List<OptionValue> values) {
        this.values = values;
    }

    public void addValue(OptionValue value) {
        values.add(value);
    }

    public OptionValue getSelectedValue() {
        return selectedValue;
    }

    /** Selects a value; on a checkbox option a value is ticked or unticked among the selected ones. */
    public void setSelectedValue(OptionValue value) {
        if (value == null) {
            selectedValues.clear();
        } else if (DisplayType.CHECK_BOX.equals(displayType)) {
            // remove returns false when the value was not ticked, so the same call adds it. A
            // second call with the same value unticks it: tick A, tick B, tick A gives [B], and
            // selectedValue is then A, the value just toggled.
            if (!selectedValues.remove(value)) {
                selectedValues.add(value);
            }
            // Once the last ticked value is removed, selectedValue becomes null, so a null
            // selectedValue means nothing is ticked.
            if (selectedValues.isEmpty()) {
                value = null;
            }
        }
        selectedValue = value;
    }

    public List<OptionValue> getSelectedValues() {
        return selectedValues;
    }
}
