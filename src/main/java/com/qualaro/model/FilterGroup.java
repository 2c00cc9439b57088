/*
 * A filter and the values a shopper can pick from. name and key are fixed at construction, and the
 * option list starts empty for callers to fill through getValues. The constructors turn a null key
 * or value into "", so readers can call equals on them without a null check. Each Option keeps its
 * own checked flag, and ticking a value changes that flag in place.
 */
package com.qualaro.model;

import java.util.ArrayList;
import java.util.List;

/** A filter of the search results (e.g. price, vendor) with the values one can tick. */
public class FilterGroup {

    private final String name;
    private final String key;
    private final List<Option> values = new ArrayList<>();
    private boolean selected;

    public FilterGroup(String name, String key) {
        this.name = name;
        this.key = key != null ? key : "";
    }

    public String getName() {
        return name;
    }

    /** The query key, "" when the name is the key. */
    public String getKey() {
        return key;
    }

    public List<Option> getValues() {
        return values;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public static class Option {

        private final String label;
        private final String value;
        private boolean checked;

        public Option(String label, String value) {
            this.label = label;
            this.value = value != null ? value : "";
        }

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return value;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }
    }
}
