/*
 * Declares token operations and one purchase-token getter that returns a String.
 */
package com.galnevik.sellanor.domain.repository;

public interface MainRepository {
    void setToken();
    void putToken();
    void setPurchaseToken();
    String getPurchaseToken();
}
