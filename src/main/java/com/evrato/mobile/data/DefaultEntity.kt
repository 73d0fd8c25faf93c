/*
 * Nullable snapshot of a row's id, name and value, as returned by DatabaseService.get.
 */
package com.evrato.mobile.data

data class DefaultEntity(val id: Long?, val name: String?, var value: String?)
