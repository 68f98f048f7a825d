/*
 * Holds a backup's header fields together with the member records it carries.
 */
package com.alderex.app.util

data class BackupBundle(
    val schema: Int,
    val appVersion: String,
    val createdAt: String,
    val scope: String,
    val members: List<MemberData>
)
