// Stand-in for the host IDE: a plain replacement with the members this plug-in calls.
package com.intellij.database.run.ui

import com.intellij.database.datagrid.DataGrid
import com.intellij.database.datagrid.GridRequestSource

class DataGridRequestPlace(override val grid: DataGrid) : GridRequestSource.GridRequestPlace
