/*
 * Keeps one customer in a static field shared across the app; null means nobody is logged in.
 * create starts a blank session, clear drops it, and update or updateFromJson fill a session from
 * a server answer and then make it the current one. Both accept an answer that wraps the customer
 * under "customer" as well as the bare customer object, and both build addresses through address.
 */
package com.qualaro.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The logged-in customer: who they are, their addresses, orders and store credits. */
public class CustomerSession {

    private static CustomerSession customer;

    public String customerId = "";
    public String email = "";
    public String firstName = "";
    public String lastName = "";
    public String name = "";
    public String phone = "";
    public String password = "";
    public String accessToken = "";
    public float storeCredits;
    public Address defaultAddress;
    public List<Address> addresses = new ArrayList<>();
    public List<Order> orders = new ArrayList<>();

    /** The logged-in customer, null when nobody is logged in. */
    public static CustomerSession getCustomer() {
        return customer;
    }

    /** Starts an empty session (a guest who gives an address). */
    public static void create() {
        customer = new CustomerSession();
    }

    /** Logs out. */
    public static void clear() {
        customer = null;
    }

    /** Makes the customer in a login answer the logged-in one; the same customer is refreshed. */
    public static void update(JSONObject response) {
        JSONObject json = response.has("customer") ? response.optJSONObject("customer") : response;
        // A matching id refreshes the current object, so fields the answer leaves out keep their
        // old values; a different id, or no session at all, starts fresh. For example, if the
        // session holds id "5" and the answer has id "5" but no phone, the phone stays; with id
        // "6" it becomes empty text.
        boolean same = customer != null && customer.customerId.equals(json.optString("id"));
        updateFromJson(response, same ? customer : new CustomerSession());
    }

    /**
     * Fills the session from a login or register answer, {"customer":{...}} or the customer itself:
     * id, email, first_name, last_name, phone, access_token, credits, addresses[] and
     * default_address (else the first address), and makes it the logged-in one. Values the answer
     * lacks keep what the session already holds.
     */
    public static void updateFromJson(JSONObject response, CustomerSession session) {
        JSONObject json = response.has("customer") ? response.optJSONObject("customer") : response;
        session.customerId = json.optString("id", session.customerId);
        session.email = json.optString("email", session.email);
        session.firstName = json.optString("first_name", session.firstName);
        session.lastName = json.optString("last_name", session.lastName);
        // The name is rebuilt from both parts on every call, and trim drops the stray space when
        // one part is empty, e.g. "Ana" and "" give "Ana".
        session.name = (session.firstName + " " + session.lastName).trim();
        session.phone = json.optString("phone", session.phone);
        session.accessToken = json.optString("access_token", session.accessToken);
        session.storeCredits = (float) json.optDouble("credits", session.storeCredits);
        JSONArray list = json.optJSONArray("addresses");
        // The address list is replaced only when the answer carries one, so an answer without
        // addresses keeps the old list.
        if (list != null) {
            session.addresses = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                session.addresses.add(address(list.optJSONObject(i)));
            }
        }
        // An explicit default address wins; otherwise an existing default is kept, and only when
        // there is none does the first listed address become the default.
        if (json.optJSONObject("default_address") != null) {
            session.defaultAddress = address(json.optJSONObject("default_address"));
        } else if (session.defaultAddress == null && session.addresses.size() > 0) {
            session.defaultAddress = session.addresses.get(0);
        }
        // Assigned last, so the session becomes the current one only after it is completely
        // filled.
        customer = session;
    }

    /** An address from the server's address JSON (id, first_name, last_name, address1, ..., zip, country_code). */
    public static Address address(JSONObject json) {
        Address address = new Address();
        address.setId(json.optString("id"));
        address.setFirstName(json.optString("first_name"));
        address.setLastName(json.optString("last_name"));
        address.setCompany(json.optString("company"));
        address.setAddress1(json.optString("address1"));
        address.setAddress2(json.optString("address2"));
        address.setCity(json.optString("city"));
        address.setState(json.optString("state"));
        address.setZip(json.optString("zip"));
        address.setCountry(json.optString("country"));
        address.setCountryCode(json.optString("country_code"));
        address.setPhone(json.optString("phone"));
        // Only email passes an explicit "" fallback; the other keys use optString's own default,
        // which is also empty text for a missing key.
        address.setEmail(json.optString("email", ""));
        return address;
    }
}
