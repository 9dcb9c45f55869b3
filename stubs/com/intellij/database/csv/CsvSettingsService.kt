// Stand-in for the host IDE: a plain replacement with the members this plug-in calls.
package com.intellij.database.csv

import com.intellij.database.settings.DataGridSettings

object CsvSettingsService {
  @JvmStatic
  fun getDatabaseSettings(): Any = DataGridSettings()
}
