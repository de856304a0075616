/*
 * Holds a Graph user's profile fields; only id is non-null, and every other field may be absent.
 */
package com.brivirix.hd3.api.graph.model

data class AccountInfo (
    val id: String,
    val displayName: String?,
    val jobTitle: String?,
    val mobilePhone: String?,
    val officeLocation: String?,
    val preferredLanguage: String?,
    val userPrincipalName: String?
)
