/*
 * Declares one no-argument callback for premium-status notifications.
 */
package com.galnevik.sellanor.gui;

public interface IIsPremiumListener {
    void gotIsPremium();
}
