// Stand-in for the host IDE
package com.intellij.database.run.ui.grid

import com.intellij.database.datagrid.DataConsumer
import com.intellij.database.datagrid.DataGridListModel
import com.intellij.database.datagrid.GridColumn
import com.intellij.database.datagrid.GridDataHookUp
import com.intellij.database.datagrid.GridModel
import com.intellij.database.datagrid.GridRow

// Without edits, the mutation model shows the hook-up's data model as it is.
class GridMutationModel(private val hookUp: GridDataHookUp<GridRow, GridColumn>) : GridModel<GridRow, GridColumn> {
  override val columns get() = hookUp.dataModel.columns
  override val rows get() = hookUp.dataModel.rows
}

class GridStorageAndModelUpdater(private val model: DataGridListModel, mutationModel: GridMutationModel, listener: Any?) {
  // New columns start a new result.
  fun setColumns(columns: List<DataConsumer.Column>) {
    model.columns = columns
    model.rows.clear()
  }

  fun addRows(rows: List<DataConsumer.Row>) {
    model.rows.addAll(rows)
  }

  fun afterLastRowAdded() {}
}
