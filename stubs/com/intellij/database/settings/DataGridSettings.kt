// Stand-in for the host IDE: a plain replacement with the members this plug-in calls.
package com.intellij.database.settings

class DataGridSettings
