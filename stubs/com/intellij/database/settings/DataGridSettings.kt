// Stand-in for the host IDE
package com.intellij.database.settings

class DataGridSettings
