/*
 * Shows a file read by a scripted loader as a CSV-style data grid, and stores the
 * first-row-is-header choice in per-file config. Init builds the grid from the file's hook-up,
 * then attaches the header toggle and the header component to it; toggling writes the config and
 * reloads the current page.
 */
package com.intellij.grid.scripting.impl

import com.intellij.database.csv.CsvSettingsService
import com.intellij.database.datagrid.DataGrid
import com.intellij.database.datagrid.DataGridAppearance
import com.intellij.database.datagrid.GridDataHookUpManager
import com.intellij.database.datagrid.GridRequestSource
import com.intellij.database.datagrid.GridUtil
import com.intellij.database.datagrid.ObjectNormalizerProvider
import com.intellij.database.editor.TableFileEditor
import com.intellij.database.loaders.DataLoader
import com.intellij.database.run.actions.SetFirstRowIsHeaderAction
import com.intellij.database.run.ui.DataGridRequestPlace
import com.intellij.database.settings.DataGridSettings
import com.intellij.grid.scripting.impl.ScriptedGridDataHookUp.ScriptedLoaderFileConfig
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class ScriptedTableFileEditor(project: Project, file: VirtualFile, loader: DataLoader) : TableFileEditor(project, file) {

  private val myDataGrid: DataGrid

  init {
    val manager = GridDataHookUpManager.getInstance(project)
    val hookUp = manager.getHookUp(file, loader, this)
    myDataGrid = createDataGrid(hookUp)
    // The handler reads and writes config for the hook-up's file and reloads through its loader,
    // so the grid must already be built here.
    hookUp.setupFirstRowIsHeaderHandler(myDataGrid)
    GridUtil.addGridHeaderComponent(myDataGrid)
  }

  override fun configure(grid: DataGrid, appearance: DataGridAppearance) {
    GridUtil.configureCsvTable(grid, appearance)
    // One formatter is built per configure call and returned by every provider call.
    val formatter = ObjectNormalizerProvider.get(ScriptedGridDataHookUp.Context()).coupledFormatter
    grid.setObjectFormatterProvider { formatter }
    // If the CSV settings are not DataGridSettings, the as? cast passes null.
    GridUtil.putSettings(grid, CsvSettingsService.getDatabaseSettings() as? DataGridSettings)
  }

  override fun getDataGrid(): DataGrid = myDataGrid
}

fun ScriptedGridDataHookUp.setupFirstRowIsHeaderHandler(grid: DataGrid) {
  grid.putUserData(
    SetFirstRowIsHeaderAction.Handler.KEY,
    object: SetFirstRowIsHeaderAction.Handler() {
      override fun firstRowIsHeader(): Boolean =
        ScriptedLoaderFileConfig.get(this@setupFirstRowIsHeaderHandler.file).firstRowIsHeader == true

      override fun setFirstRowIsHeader(selected: Boolean) {
        ScriptedLoaderFileConfig.modify(this@setupFirstRowIsHeaderHandler.file) { it.withFirstRowIsHeader(selected) }
        // Reload after writing the config so the page is re-read with the new header choice.
        this@setupFirstRowIsHeaderHandler.loader.reloadCurrentPage(GridRequestSource.create(DataGridRequestPlace(grid)))
      }
    }
  )
}
