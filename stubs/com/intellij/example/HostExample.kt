// Stand-in for the host IDE: a terminal host that opens one file in the data grid and pages through it
package com.intellij.example

import com.intellij.database.connection.throwable.info.SimpleErrorInfo
import com.intellij.database.datagrid.DataConsumer
import com.intellij.database.datagrid.GridDataHookUpBase
import com.intellij.database.datagrid.GridRequestSource
import com.intellij.database.datagrid.MultiPageModel
import com.intellij.database.editor.TableFileEditor
import com.intellij.database.run.actions.SetFirstRowIsHeaderAction
import com.intellij.database.run.ui.DataGridRequestPlace
import com.intellij.grid.scripting.impl.DataLoaderManager
import com.intellij.grid.scripting.impl.ScriptedGridDataHookUp
import com.intellij.grid.scripting.impl.ScriptedTableFileEditorProvider
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalVirtualFile
import java.nio.file.Path
import java.util.concurrent.LinkedBlockingQueue
import javax.swing.SwingUtilities
import kotlin.system.exitProcess

// Arguments: FILE [PAGE_SIZE] [--install]
fun main(args: Array<String>) {
  val project = Project()
  val file = LocalVirtualFile(Path.of(args[0]))
  val provider = ScriptedTableFileEditorProvider()
  if (!provider.accept(project, file)) {
    println("No loader script for ${file.name} in ${DataLoaderManager.getScriptsDir()}")
    for (n in project.notifications) {
      println("notification: ${n.title}: ${n.content} [${n.actions.joinToString { it.text }}]")
      if ("--install" in args) n.actions.forEach { it.actionPerformed(AnActionEvent(project), n) }
      println("expired: ${n.isExpired}")
    }
    if ("--install" in args) println("opened again, a loader: ${provider.accept(project, file)}, notifications: ${project.notifications.size}")
    exitProcess(0)
  }
  val editor = provider.createEditor(project, file) as TableFileEditor
  val grid = editor.getDataGrid()
  val hookUp = grid.hookUp as ScriptedGridDataHookUp
  args.getOrNull(1)?.toIntOrNull()?.let { (hookUp.pageModel as MultiPageModel).pageSize = it }
  val finished = LinkedBlockingQueue<Boolean>()
  hookUp.addRequestListener(object : GridDataHookUpBase.RequestListener {
    override fun requestProgress(source: GridRequestSource, text: String) = println("progress: " + text.replace(Regex("<[^>]*>"), " ").trim())
    override fun requestError(source: GridRequestSource, error: SimpleErrorInfo) = println("error: ${error.message}")
    override fun requestFinished(source: GridRequestSource, success: Boolean) = finished.put(success)
  })
  val source = GridRequestSource.create(DataGridRequestPlace(grid))
  fun step(name: String, request: () -> Unit) {
    println("== $name")
    request()
    if (name != "count") finished.take()
    finished.clear()
    SwingUtilities.invokeAndWait {
      val page = hookUp.pageModel
      println("columns: " + hookUp.dataModel.columns.joinToString { "${it.name}: ${(it as DataConsumer.Column).typeName}" })
      hookUp.dataModel.rows.forEach { row -> println("  " + (row as DataConsumer.Row).values.joinToString(" | ") { grid.format(it) }) }
      println("rows ${page.pageStart}..${page.pageEnd} of ${page.totalRowCount}" + if (page.isTotalRowCountPrecise) "" else "+")
    }
  }
  step("first page") { hookUp.loader.loadFirstPage(source) }
  step("next page") { hookUp.loader.loadNextPage(source) }
  step("previous page") { hookUp.loader.loadPreviousPage(source) }
  step("last page") { hookUp.loader.loadLastPage(source) }
  step("count") { hookUp.loader.updateTotalRowCount(source) }
  for (header in listOf(true, false)) {
    step("first row is header: $header") { grid.getUserData(SetFirstRowIsHeaderAction.Handler.KEY)!!.setFirstRowIsHeader(header) }
  }
  editor.dispose()
  ApplicationManager.getApplication().dispose()
  exitProcess(0)
}
