// Stand-in for the host IDE
package com.intellij.database.editor

import com.intellij.database.datagrid.DataGrid
import com.intellij.database.datagrid.DataGridAppearance
import com.intellij.database.datagrid.GridColumn
import com.intellij.database.datagrid.GridDataHookUp
import com.intellij.database.datagrid.GridRow
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

abstract class TableFileEditor(val project: Project, val file: VirtualFile) : FileEditor {
  protected fun createDataGrid(hookUp: GridDataHookUp<GridRow, GridColumn>): DataGrid =
    DataGrid(hookUp).also { configure(it, DataGridAppearance()) }

  protected abstract fun configure(grid: DataGrid, appearance: DataGridAppearance)

  abstract fun getDataGrid(): DataGrid

  override fun dispose() = getDataGrid().dispose()
}
