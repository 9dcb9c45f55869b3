// Stand-in for the host IDE
package com.intellij.database.run.ui

import com.intellij.database.datagrid.DataGrid
import com.intellij.database.datagrid.GridRequestSource

class DataGridRequestPlace(override val grid: DataGrid) : GridRequestSource.GridRequestPlace
