package com.galnevik.sellanor.util;

/**
 * An in-app purchase of the old billing helper. MainFragment only names the type, in a payload
 * check that nothing calls.
 */
public class Purchase {
}
