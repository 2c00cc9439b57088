/*
 * Gives web-page code the current customer by delegating to CustomerSession.getCustomer().
 */
package com.qualaro.model;

/** The signed-in user, as the web pages see it: the customer of the current session. */
public class User {

    public static CustomerSession getCurrentUser() {
        return CustomerSession.getCustomer();
    }
}
