/*
 * Declares a Dagger module that has no provider methods.
 */
package com.galnevik.sellanor.di;

import dagger.Module;

@Module
public class AppModule {
}
