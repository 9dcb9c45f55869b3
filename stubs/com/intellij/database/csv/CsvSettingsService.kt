// Stand-in for the host IDE
package com.intellij.database.csv

import com.intellij.database.settings.DataGridSettings

object CsvSettingsService {
  @JvmStatic
  fun getDatabaseSettings(): Any = DataGridSettings()
}
