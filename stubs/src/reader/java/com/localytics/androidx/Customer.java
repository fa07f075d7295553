// Stand-in for Localytics' com.localytics.androidx.Customer: the customer details Localytics.tagCustomerLoggedIn
// takes. The reader passes none, so it has no members here.
package com.localytics.androidx;

public final class Customer {
    private Customer() {
    }
}
