// Stand-in for the host IDE
package com.intellij.database.datagrid

import com.intellij.database.settings.DataGridSettings
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

interface GridColumn {
  val name: String?
}

interface GridRow {
  val rowNum: Int
}

interface GridModel<R, C> {
  val columns: List<C>
  val rows: List<R>
  val rowCount: Int get() = rows.size
}

class DataGridListModel(val valuesEqual: (Any?, Any?) -> Boolean) : GridModel<GridRow, GridColumn> {
  override var columns: List<GridColumn> = emptyList()
  override val rows = mutableListOf<GridRow>()
}

class MultiPageModelImpl<R, C>(private val model: GridModel<R, C>, listener: Any?) : MultiPageModel<R, C> {
  private var start = 0
  private var end = 0
  private var size = 100
  private var total = 0
  private var precise = false
  private var updateable = false

  override fun getPageStart() = start
  override fun getPageEnd() = end
  override fun getPageSize() = size
  override fun getTotalRowCount() = total
  override fun isTotalRowCountPrecise() = precise
  override fun isTotalRowCountUpdateable() = updateable
  override fun setPageStart(start: Int) { this.start = start }
  override fun setPageEnd(end: Int) { this.end = end }
  override fun setPageSize(size: Int) { this.size = size }
  override fun setTotalRowCount(count: Int, precise: Boolean) { total = count; this.precise = precise }
  override fun setTotalRowCountUpdateable(updateable: Boolean) { this.updateable = updateable }
}

interface GridLoader {
  fun reloadCurrentPage(source: GridRequestSource)
  fun loadNextPage(source: GridRequestSource)
  fun loadPreviousPage(source: GridRequestSource)
  fun loadLastPage(source: GridRequestSource)
  fun loadFirstPage(source: GridRequestSource)
  fun updateTotalRowCount(source: GridRequestSource)
  fun applyFilterAndSorting(source: GridRequestSource)
  fun updateIsTotalRowCountUpdateable()
  fun load(source: GridRequestSource, offset: Int)
}

class GridRequestSource(val place: RequestPlace) {
  interface RequestPlace

  interface GridRequestPlace : RequestPlace {
    val grid: DataGrid
  }

  companion object {
    @JvmStatic
    fun create(place: RequestPlace): GridRequestSource = GridRequestSource(place)
  }
}

interface GridDataRequest {
  interface Context

  interface DatabaseContext : Context
}

interface DataConsumer {
  class Column(val columnNumber: Int, override val name: String?, val type: Int, val typeName: String, val javaClassName: String) : GridColumn

  class Row(override val rowNum: Int, val values: Array<Any?>) : GridRow {
    companion object {
      @JvmStatic
      fun create(rowNum: Int, values: Array<out Any?>): Row = Row(rowNum, arrayOf(*values))
    }
  }
}

class ObjectFormatter {
  fun objectToString(value: Any?): String = if (value is Array<*>) value.contentToString() else value.toString()
}

class ObjectNormalizer(val coupledFormatter: ObjectFormatter) {
  fun normalize(value: Any?): Any? = if (value is CharSequence) value.toString() else value

  companion object {
    // Replaces each cell by its normalized value
    @JvmStatic
    fun convertRows(normalizer: ObjectNormalizer, rows: List<DataConsumer.Row>, columns: List<GridColumn>) {
      for (row in rows) row.values.indices.forEach { row.values[it] = normalizer.normalize(row.values[it]) }
    }
  }
}

object ObjectNormalizerProvider {
  @JvmStatic
  fun get(context: GridDataRequest.Context): ObjectNormalizer = ObjectNormalizer(ObjectFormatter())

  @JvmStatic
  fun getCache(): com.intellij.util.Function<GridDataRequest.Context, ObjectNormalizer> = com.intellij.util.Function { get(it) }
}

class DataGridAppearance

class DataGrid(val hookUp: GridDataHookUp<GridRow, GridColumn>) : UserDataHolderBase(), Disposable {
  val coroutineScope = CoroutineScope(SupervisorJob())
  private var formatterProvider: (DataGrid) -> ObjectFormatter = { ObjectFormatter() }

  fun setObjectFormatterProvider(provider: (DataGrid) -> ObjectFormatter) {
    formatterProvider = provider
  }

  // A value as the grid's cell shows it
  fun format(value: Any?): String = formatterProvider(this).objectToString(value)

  override fun dispose() = coroutineScope.cancel()
}

// One hook-up per file
class GridDataHookUpManager(val project: Project) {
  private val hookUps = ConcurrentHashMap<String, GridDataHookUp<*, *>>()

  @Suppress("UNCHECKED_CAST")
  fun <T : GridDataHookUp<*, *>> getOrCreateHookUp(file: VirtualFile, factory: (VirtualFile) -> T, parent: Disposable): T =
    hookUps.computeIfAbsent(file.path) { factory(file) } as T

  companion object {
    private val KEY = Key.create<GridDataHookUpManager>("GridDataHookUpManager")

    @JvmStatic
    fun getInstance(project: Project): GridDataHookUpManager =
      synchronized(project) { KEY[project] ?: GridDataHookUpManager(project).also { KEY[project] = it } }
  }
}

object GridUtil {
  private val SETTINGS = Key.create<DataGridSettings>("DataGridSettings")

  // The terminal host draws no header and no table.
  @JvmStatic
  fun addGridHeaderComponent(grid: DataGrid) {}

  @JvmStatic
  fun configureCsvTable(grid: DataGrid, appearance: DataGridAppearance) {}

  @JvmStatic
  fun putSettings(grid: DataGrid, settings: DataGridSettings?) {
    SETTINGS[grid] = settings
  }
}
