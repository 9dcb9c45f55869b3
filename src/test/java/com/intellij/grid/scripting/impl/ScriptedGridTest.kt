/*
 * Tests the scripted data grid end to end: each test writes a Groovy loader script named for one
 * file extension and a data file with that extension. It opens the file through
 * ScriptedTableFileEditorProvider and drives paging, counting and header requests through the
 * hook-up's loader. The Grid wrapper listens to the hook-up, collects error messages and passes
 * each request's success through a blocking queue, so each step waits for its request before
 * reading the model. All tests share one temporary host directory, and the application is disposed
 * once after them.
 */
package com.intellij.grid.scripting.impl

import com.intellij.database.connection.throwable.info.SimpleErrorInfo
import com.intellij.database.datagrid.DataConsumer
import com.intellij.database.datagrid.GridDataHookUpBase
import com.intellij.database.datagrid.GridLoader
import com.intellij.database.datagrid.GridRequestSource
import com.intellij.database.datagrid.MultiPageModel
import com.intellij.database.editor.TableFileEditor
import com.intellij.database.run.actions.SetFirstRowIsHeaderAction
import com.intellij.database.run.ui.DataGridRequestPlace
import com.intellij.grid.scripting.impl.ScriptedGridDataHookUp.ScriptedLoaderFileConfig
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalVirtualFile
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ScriptedGridTest {
  companion object {
    private val home: Path = Files.createTempDirectory("grid-host")

    init {
      // Runs in the companion's init, so both paths are set before getScriptsDir below and before
      // any test runs.
      System.setProperty("host.config.path", "$home/config")
      System.setProperty("host.system.path", "$home/system")
      Files.createDirectories(DataLoaderManager.getScriptsDir())
    }

    @AfterAll
    @JvmStatic
    fun stop() = ApplicationManager.getApplication().dispose()

    /**
     * Each line of FILE becomes one row, split on commas, with cells that parse as integers turned
     * into Integers: "a,1" gives ["a", 1]. The script never calls consumeColumns, and the tests
     * expect the names C0 and C1 unless the first row is the header.
     */
    const val CSV = "LOADER.load { ctx -> new File(ctx.parameters.FILE).eachLine { l -> " +
                    "ctx.dataConsumer.consume(*l.split(',').collect { it.isInteger() ? it.toInteger() : it }) } }"
    /**
     * Five lines, so with page size 2 the last page starts at 5 − 2 = 3, and the count without the
     * header line is 4.
     */
    const val DATA = "h1,h2\na,1\nb,2\nc,3\nd,4\n"
  }

  private val project = Project()

  private fun file(ext: String, data: String) = LocalVirtualFile(Files.writeString(home.resolve("data.$ext"), data))

  // Opens the file through the start, as the host does, with a loader script for its extension
  private fun open(ext: String, data: String = DATA, script: String = CSV, inIde: Boolean = true): Grid {
    // Scripts for every extension share one directory, so each test uses its own extension to keep
    // its script and data file apart from the others.
    Files.writeString(DataLoaderManager.getScriptsDir().resolve("T.$ext.groovy"), script)
    // The property is JVM-wide, so it is set on each open rather than left over from an earlier
    // test.
    System.setProperty("grid.scripting.in.ide", inIde.toString())
    val provider = ScriptedTableFileEditorProvider()
    val file = file(ext, data)
    assertTrue(provider.accept(project, file))
    return Grid(provider.createEditor(project, file) as TableFileEditor)
  }

  private class Grid(editor: TableFileEditor) : GridDataHookUpBase.RequestListener {
    val grid = editor.getDataGrid()
    val hookUp = grid.hookUp as ScriptedGridDataHookUp
    val errors = mutableListOf<String>()
    private val finished = LinkedBlockingQueue<Boolean>()

    init {
      // Registered before any request, so no finish is missed; all the expected page ranges assume
      // this page size of 2.
      hookUp.addRequestListener(this)
      (hookUp.pageModel as MultiPageModel).pageSize = 2
    }

    override fun requestError(source: GridRequestSource, error: SimpleErrorInfo) {
      errors += error.message
    }

    override fun requestFinished(source: GridRequestSource, success: Boolean) = finished.put(success)

    // Runs the request and waits until it has finished, or for a count, until it returns
    fun run(request: GridLoader.(GridRequestSource) -> Unit): Boolean? {
      // request has GridLoader as its receiver, so this invokes it on the hook-up's loader.
      hookUp.loader.request(GridRequestSource.create(DataGridRequestPlace(grid)))
      // poll gives null after 60 seconds without a finish, hence Boolean?; clear drops any extra
      // finish so it cannot answer the next run.
      return finished.poll(60, TimeUnit.SECONDS).also { finished.clear() }
    }

    fun header(on: Boolean) {
      grid.getUserData(SetFirstRowIsHeaderAction.Handler.KEY)!!.setFirstRowIsHeader(on)
      // Waits for the finish of the reload that the toggle is expected to start, and does not
      // clear the queue.
      finished.poll(60, TimeUnit.SECONDS)
    }

    val columns get() = hookUp.dataModel.columns.map { "${it.name}:${(it as DataConsumer.Column).typeName}" }
    val rows get() = hookUp.dataModel.rows.map { (it as DataConsumer.Row).values.joinToString(",") }
    /**
     * For example "2..4 of 4+", where the + marks a total that is not yet precise.
     */
    val page get() = hookUp.pageModel.run { "$pageStart..$pageEnd of $totalRowCount" + if (isTotalRowCountPrecise) "" else "+" }
  }

  @Test
  fun pages() {
    val grid = open("pages")
    assertEquals(true, grid.run { loadFirstPage(it) })
    assertEquals(listOf("C0:String", "C1:String"), grid.columns)
    assertEquals(listOf("h1,h2", "a,1"), grid.rows)
    grid.run { loadNextPage(it) }
    // Until the last page is loaded, the total equals the current page's end and is imprecise: 4
    // here, and 2 after going back.
    assertEquals(listOf("b,2", "c,3") to "2..4 of 4+", grid.rows to grid.page)
    grid.run { loadPreviousPage(it) }
    assertEquals(listOf("h1,h2", "a,1") to "0..2 of 2+", grid.rows to grid.page)
    grid.run { loadLastPage(it) }
    assertEquals(listOf("c,3", "d,4") to "3..5 of 5", grid.rows to grid.page)
    grid.run { reloadCurrentPage(it) }
    assertEquals(listOf("c,3", "d,4") to "3..5 of 5", grid.rows to grid.page)
  }

  @Test
  fun lastPageShorterThanPageSize() {
    val grid = open("short", "a,1\n")
    grid.run { loadLastPage(it) }
    // With one row, the start 1 − 2 = −1 is expected to stay at 0.
    assertEquals(listOf("a,1") to "0..1 of 1", grid.rows to grid.page)
  }

  @Test
  fun count() {
    val grid = open("count")
    grid.run { updateTotalRowCount(it) }
    // Counting alone loads no page, so the range stays 0..0 while the total is exact.
    assertEquals("0..0 of 5", grid.page)
  }

  @Test
  fun firstRowIsHeader() {
    val grid = open("header")
    grid.run { loadFirstPage(it) }
    grid.header(true)
    // h2 holds only 1 to 4, and it is typed Integer once the names come from the first line.
    assertEquals(listOf("h1:String", "h2:Integer"), grid.columns)
    assertEquals(listOf("a,1", "b,2"), grid.rows)
    // Kept in the file attribute, for the same file without the user data
    assertEquals(true, ScriptedLoaderFileConfig.get(file("header", DATA)).firstRowIsHeader)
    grid.run { updateTotalRowCount(it) }
    assertEquals(4, grid.hookUp.pageModel.totalRowCount)
    grid.header(false)
    assertEquals(listOf("C0:String", "C1:String") to listOf("h1,h2", "a,1"), grid.columns to grid.rows)
  }

  @Test
  fun scriptErrorEndsTheRequest() {
    val grid = open("error", script = "LOADER.load { ctx -> throw new IllegalStateException('broken loader') }")
    assertEquals(false, grid.run { loadFirstPage(it) })
    assertEquals(listOf("broken loader"), grid.errors)
  }

  @Test
  fun emptyAndHeaderOnlyFiles() {
    val empty = open("empty", "")
    empty.run { loadFirstPage(it) }
    empty.run { updateTotalRowCount(it) }
    assertEquals(emptyList<String>() to "0..0 of 0", empty.columns to empty.page)
    val headerOnly = open("only", "h1,h2\n")
    headerOnly.header(true)
    headerOnly.run { updateTotalRowCount(it) }
    // The header line alone yields no columns, not h1 and h2.
    assertEquals(emptyList<String>() to "0..0 of 0", headerOnly.columns to headerOnly.page)
  }

  @Test
  fun separateProcess() {
    val grid = open("remote", inIde = false)
    grid.run { loadLastPage(it) }
    assertEquals(listOf("C0:String", "C1:String") to listOf("c,3", "d,4"), grid.columns to grid.rows)
    grid.header(true)
    assertEquals(listOf("h1:String", "h2:Integer") to "3..4 of 5", grid.columns to grid.page)
    // The total of 5 survives the header toggle and drops to 4 only when the rows are counted
    // again.
    grid.run { updateTotalRowCount(it) }
    assertEquals("3..4 of 4", grid.page)
  }

  @Test
  fun separateProcessError() {
    val grid = open("remoteerror", script = "LOADER.load { ctx -> throw new IllegalStateException('broken loader') }", inIde = false)
    assertEquals(false, grid.run { loadFirstPage(it) })
    assertEquals(listOf("broken loader"), grid.errors)
  }

  @Test
  fun deadProcessIsReplaced() {
    val grid = open("dead", inIde = false)
    grid.run { loadFirstPage(it) }
    // Kills each direct child of the test JVM and waits for its exit; the next page must still
    // load, from offset 2.
    ProcessHandle.current().children().forEach { it.destroyForcibly(); it.onExit().join() }
    assertEquals(true, grid.run { loadNextPage(it) })
    assertEquals(listOf("b,2", "c,3"), grid.rows)
  }

  @Test
  fun grabFromLocalRepository() {
    val grid = open("grab", script = "@Grab('org.jetbrains:annotations:26.0.2') import org.jetbrains.annotations.NotNull\n" +
                                     "LOADER.load { ctx -> ctx.dataConsumer.consume(NotNull.simpleName) }")
    val progress = mutableListOf<String>()
    runBlocking { DataLoaderManager.getLoader(grid.hookUp.file)!!.ensureInitialized { progress += it } }
    assertTrue(progress.any { "XlsIvyLocalRepository" in it }, progress.toString())
    grid.run { loadFirstPage(it) }
    // The script emits the grabbed class's simple name, so this row shows that the dependency was
    // loaded.
    assertEquals(listOf("NotNull"), grid.rows)
  }

  @Test
  fun grabOfMissingArtifactFails() {
    val grid = open("nowhere", script = "@Grab('org.example.nowhere:nothing:9.9.9') import java.lang.Object\nLOADER.load { }")
    assertEquals(false, grid.run { loadFirstPage(it) })
    assertTrue(grid.errors.single().contains("unresolved dependency"), grid.errors.toString())
  }

  @Test
  fun suggestThenInstallPlugin() {
    val provider = ScriptedTableFileEditorProvider()
    // No xls script is ever written, so the file is refused, with one notification that has one
    // action.
    assertFalse(provider.accept(project, file("xls", "")))
    val notification = project.notifications.single()
    notification.actions.single().actionPerformed(AnActionEvent(project), notification)
    assertTrue(notification.isExpired && PluginManagerCore.isPluginInstalled(PluginId.getId("com.intellij.grid.loader.xls")))
    assertFalse(provider.accept(project, file("xls", "")))
    // Opening the file again after the install posts no second notification.
    assertEquals(1, project.notifications.size)
  }

  @Test
  fun unknownExtension() {
    assertFalse(ScriptedTableFileEditorProvider().accept(project, file("unknown", "")))
    assertTrue(project.notifications.isEmpty())
  }
}
