package com.example.tanhuos.utils

/** Cached choices of the lists (filters, reminders, finished items). */
object PreferencesUtilCache : Preferences("tanhuos_cache")
