/*
 * An immutable country that owns a mutable list of states. code and name are fixed at
 * construction, while getStates returns the live list itself, so callers add states to it
 * directly.
 */
package com.qualaro.model;

import java.util.ArrayList;
import java.util.List;

/** A country of the address form, with its states. */
public class Country {

    private final String code;
    private final String name;
    /**
     * Created empty with the country, so a country with no states gives an empty list, not null.
     */
    private final List<State> states = new ArrayList<>();

    public Country(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public List<State> getStates() {
        return states;
    }

    public static class State {

        private final String code;
        private final String name;

        public State(String code, String name) {
            this.code = code;
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
