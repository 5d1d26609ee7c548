/*
 * Holds one grid entry: an icon drawable resource, the shown title and a store package id.
 */
package com.caltefen.appresources

data class AppInfo(
    val icon: Int,
    val title: String,
    val appId: String
)
