/*
 * Format tag and schema number written into every backup manifest.
 */
package com.alderex.app.util

const val BACKUP_FORMAT = "YozerHealth-Backup"
const val BACKUP_SCHEMA = 1
