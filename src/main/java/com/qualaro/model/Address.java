/*
 * Holds the fields of one address with a getter and setter each; getName combines firstName and
 * lastName rather than storing a name of its own.
 */
package com.qualaro.model;

/** A customer's postal address. */
public class Address {

    /**
     * Every field starts as "", so a new Address returns no null from its getters until a setter
     * passes null.
     */
    private String id = "";
    private String firstName = "";
    private String lastName = "";
    /**
     * Kept apart from firstName and lastName; getName does not include it.
     */
    private String contactName = "";
    private String company = "";
    private String address1 = "";
    private String address2 = "";
    private String city = "";
    private String state = "";
    private String zip = "";
    private String country = "";
    /**
     * countryCode is stored separately from country, and nothing here keeps the two in step.
     */
    private String countryCode = "";
    private String phone = "";
    private String email = "";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** First and last name, as one line. */
    public String getName() {
        // Null parts count as empty and the result is trimmed, so firstName "Ana" with lastName ""
        // gives "Ana", not "Ana "; both empty gives "".
        return ((firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "")).trim();
    }

    /** The name of the person to contact at this address when it differs from the customer's. */
    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getFirstName() {
        return firstName;
    }

    /**
     * Changes what getName returns, as setLastName does.
     */
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    /** The state or province. */
    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    /** The postal code (zip or pincode). */
    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
