/*
 * Shows the rows that a DataLoader produces from a file as a paged data grid, and keeps a per-file
 * "first row is header" setting. Each page request saves the file's cached document and then runs
 * the loader over the file from the start. A RowsConsumer skips rows before the page offset and
 * throws PageEndException once the page end is reached. The collected rows and columns are passed
 * to the EDT with invokeLater and written into the list model through GridStorageAndModelUpdater,
 * and then the paging model's bounds and total are set. ScriptedLoaderFileConfig caches the header
 * flag in file user data and persists it in a VFS file attribute.
 */
package com.intellij.grid.scripting.impl

import com.intellij.database.DataGridBundle
import com.intellij.database.GridScopeProvider
import com.intellij.database.connection.throwable.info.SimpleErrorInfo
import com.intellij.database.datagrid.DataGridListModel
import com.intellij.database.datagrid.GridColumn
import com.intellij.database.datagrid.GridDataHookUp
import com.intellij.database.datagrid.GridDataHookUpBase
import com.intellij.database.datagrid.GridDataHookUpManager
import com.intellij.database.datagrid.GridDataRequest
import com.intellij.database.datagrid.GridLoader
import com.intellij.database.datagrid.GridModel
import com.intellij.database.datagrid.GridPagingModel
import com.intellij.database.datagrid.GridRequestSource
import com.intellij.database.datagrid.GridRow
import com.intellij.database.datagrid.MultiPageModel
import com.intellij.database.datagrid.MultiPageModelImpl
import com.intellij.database.datagrid.ObjectNormalizer
import com.intellij.database.datagrid.ObjectNormalizerProvider
import com.intellij.database.extensions.DataConsumer
import com.intellij.database.loaders.DataLoader
import com.intellij.database.run.ui.grid.GridMutationModel
import com.intellij.database.run.ui.grid.GridStorageAndModelUpdater
import com.intellij.database.run.ui.grid.editors.GridCellEditorHelper
import com.intellij.grid.scripting.impl.ScriptedGridDataHookUp.ScriptedLoaderFileConfig
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileWithId
import com.intellij.openapi.vfs.newvfs.AttributeInputStream
import com.intellij.openapi.vfs.newvfs.AttributeOutputStream
import com.intellij.openapi.vfs.newvfs.FileAttribute
import com.intellij.util.TripleFunction
import java.io.IOException
import java.sql.Types
import java.util.function.BiConsumer
import java.util.function.Consumer
import java.util.function.Supplier
import kotlin.math.max
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.intellij.database.datagrid.DataConsumer as GridDataConsumer

/**
 * Hook-up that feeds one file's loader output into a grid. myFirstRowIsHeader is queried on every
 * count and page load, so a changed setting takes effect on the next request; only a true value
 * counts as having a header.
 */
class ScriptedGridDataHookUp @JvmOverloads constructor(
  project: Project,
  private val myLoader: DataLoader,
  val file: VirtualFile,
  private val myFirstRowIsHeader: Supplier<Boolean?>,
  valuesEqual: TripleFunction<Any?, Any?, GridDataHookUp<GridRow, GridColumn>, Boolean> =
    TripleFunction { a: Any?, b: Any?, _ -> GridCellEditorHelper.areValuesEqual(a, b) },
) : GridDataHookUpBase<GridRow, GridColumn>(project) {
  // Normalizer cache that loadImpl queries with a fresh Context on each load, to convert raw row
  // values before they enter the model.
  private val myNormalizerCache = ObjectNormalizerProvider.getCache()

  override fun getLoader(): GridLoader =
    object : GridLoader {
      override fun reloadCurrentPage(source: GridRequestSource) {
        load(source, pageModel.pageStart)
      }

      override fun loadNextPage(source: GridRequestSource) {
        load(source, pageModel.pageEnd)
      }

      override fun loadPreviousPage(source: GridRequestSource) {
        // Steps back one page without going below 0, e.g. pageStart 30 with page size 50 gives 0.
        load(source, max(pageModel.pageStart - pageModel.pageSize, 0))
      }

      override fun loadLastPage(source: GridRequestSource) {
        // An offset of -1 asks for the last page; loadImpl and consumeRows then read the whole
        // file and keep only the trailing rows.
        load(source, -1)
      }

      override fun loadFirstPage(source: GridRequestSource) {
        load(source, 0)
      }

      override fun updateTotalRowCount(source: GridRequestSource) {
        try {
          val consumer = CountConsumer()
          // Reads the whole file just to count rows, with no page limit.
          myLoader.loadFromFile(project, file, consumer)
          // The count is marked with true because the file was read to its end.
          myPageModel.setTotalRowCount(max(consumer.count, 0), true)
          notifyRequestFinished(source, true)
        }
        catch (c: ProcessCanceledException) {
          notifyRequestFinished(source, false)
          throw c
        }
        catch (e: Exception) {
          notifyRequestError(source, SimpleErrorInfo.create(e))
        }
      }

      override fun applyFilterAndSorting(source: GridRequestSource) {
        // Not supported
        notifyRequestFinished(source, false)
      }

      override fun updateIsTotalRowCountUpdateable() {
        myPageModel.isTotalRowCountUpdateable = true
      }

      fun saveFile() {
        // Saves any cached document for the file first, so the loader reads what the editor shows
        // rather than older content on disk.
        val fdm = FileDocumentManager.getInstance()
        val document = fdm.getCachedDocument(file)
        if (document != null) {
          fdm.saveDocument(document)
        }
      }

      override fun load(source: GridRequestSource, offset: Int) {
        saveFile()
        val place = source.place as? GridRequestSource.GridRequestPlace
        // Uses the requesting grid's coroutine scope when there is one, and otherwise the
        // application-level GridScopeProvider scope.
        val cs = place?.grid?.coroutineScope ?: service<GridScopeProvider>().cs

        // UNDISPATCHED runs loadImpl at once in the calling thread up to its first suspension, and
        // resumes it on the EDT with the default modality.
        cs.launch(ModalityState.defaultModalityState().asContextElement() + Dispatchers.EDT, CoroutineStart.UNDISPATCHED) {
          loadImpl(source, offset)
        }
      }

      fun notifyProgress(source: GridRequestSource, progress: String?) {
        val builder = HtmlBuilder()
          .append(DataGridBundle.message("progress.text.loading.script"))
        if (progress != null) {
          // Long progress messages are cut to 50 characters, keeping the last 10 after the
          // ellipsis.
          builder.br().append(StringUtil.shortenTextWithEllipsis(progress, 50, 10))
        }
        val text = builder.wrapWith("center").wrapWith("body").wrapWith("html").toString()
        notifyRequestProgress(source, text)
      }

      suspend fun loadImpl(source: GridRequestSource, offset: Int) {
        val requestContext = Context()
        val ps = pageModel.pageSize
        // A bounded page ends one page past the offset, e.g. offset 100 with page size 50 gives
        // 150. The last-page request (-1) or a page size of 0 or less uses Int.MAX_VALUE, which
        // reads to the end of the file.
        val endOffset = if (ps > 0 && (offset >= 0)) offset + ps else Int.MAX_VALUE
        try {
          // Progress text from the loader's initialization is shown in the grid while it runs.
          myLoader.ensureInitialized {
            notifyProgress(source, it)
          }
          consumeRows(
            offset, ps, endOffset,
            { columns ->
              ApplicationManager.getApplication().invokeLater {
                myModelUpdater.setColumns(columns)
              }
            },
            { rows, fetched ->
              if (myModel.rowCount == 0) {
                notifyRequestProgress(source, DataGridBundle.message("progress.text.loading.data"))
              }
              ApplicationManager.getApplication().invokeLater {
                // Converts the raw values in place against the model's current columns, using the
                // normalizer for this request's context.
                ObjectNormalizer.convertRows(myNormalizerCache.`fun`(requestContext), rows, myModel.columns)
                myModelUpdater.addRows(rows)
                // For the last page, the start is counted back from the rows read, and not below
                // 0. 230 rows with page size 50 gives 180 to 230.
                val start = if (offset < 0) if (ps > 0) max(fetched - ps, 0) else 0 else offset
                myPageModel.setPageStart(start)
                // fetched is the number of data rows read, so the page ends there.
                myPageModel.setPageEnd(fetched)
                if (!myPageModel.isTotalRowCountPrecise &&
                    (fetched > myPageModel.totalRowCount || myPageModel.pageEnd == fetched)
                ) {
                  // The total becomes the rows read. The flag passed is true only when the read
                  // stopped short of endOffset, because the file ended: e.g. endOffset 150 and
                  // fetched 120 gives true, while fetched 150 gives false, since more rows may
                  // follow.
                  myPageModel.setTotalRowCount(fetched, endOffset > fetched)
                }
                myModelUpdater.afterLastRowAdded()
                notifyRequestFinished(source, true)
              }
            }
          )
        }
        catch (c: ProcessCanceledException) {
          notifyRequestFinished(source, false)
          throw c
        }
        catch (e: Throwable) {
          notifyRequestError(source, SimpleErrorInfo.create(e))
          notifyRequestFinished(source, false)
        }
      }

      // Runs the loader once and hands the gathered rows to rowsConsumer together with the count
      // of data rows read. Columns are passed to columnsConsumer during the read.
      fun consumeRows(
        offset: Int,
        ps: Int,
        endOffset: Int,
        columnsConsumer: Consumer<List<GridDataConsumer.Column>>,
        rowsConsumer: BiConsumer<List<GridDataConsumer.Row>, Int>,
      ) {
        val rows = ArrayList<GridDataConsumer.Row>()
        // For the last page with a positive page size, rows go to a CyclicConsumer sized to the
        // page. Otherwise every row that RowsConsumer forwards is kept in the list.
        val consumer =
          if (offset < 0 && ps > 0) CyclicConsumer(ps)
          else Consumer<GridDataConsumer.Row> { rows.add(it) }
        val dataConsumer = RowsConsumer(
          offset, endOffset, myFirstRowIsHeader.get() == true, consumer, columnsConsumer
        )
        // PageEndException extends ProcessCanceledException, so it must be caught here; otherwise
        // loadImpl would treat a filled page as a cancelled request.
        try {
          myLoader.loadFromFile(project, file, dataConsumer)
        }
        catch (_: PageEndException) {
          //ok
        }
        // Rows kept by the CyclicConsumer are copied into the list only after loading ends.
        if (consumer is CyclicConsumer) {
          rows.addAll(consumer.rows)
        }
        rowsConsumer.accept(rows, dataConsumer.rowIdx)
      }
    }

  override fun getPageModel(): GridPagingModel<GridRow, GridColumn> = myPageModel

  // Cell equality in the model uses the constructor's valuesEqual function, with this hook-up as
  // its third argument.
  private val myModel: DataGridListModel = DataGridListModel { v1, v2 -> valuesEqual.`fun`(v1, v2, this) }
  private val myMutationModel = GridMutationModel(this)
  private val myModelUpdater = GridStorageAndModelUpdater(myModel, myMutationModel, null)

  private val myPageModel: MultiPageModel<GridRow, GridColumn> = MultiPageModelImpl(myMutationModel, null)

  override fun getMutationModel(): GridModel<GridRow, GridColumn> = myMutationModel

  override fun getDataModel(): GridModel<GridRow, GridColumn> = myModel

  // Counts the loader's rows and ignores the column declarations. Starting at -1 when there is a
  // header means the header row is not counted, e.g. a header plus 10 rows gives 10. The getter
  // clamps the count to 0, so a file holding only a header, or nothing, counts as 0.
  private inner class CountConsumer : DataConsumer() {
    private var cnt = if (myFirstRowIsHeader.get() == true) -1 else 0

    override fun consumeColumns(names: Array<String?>?, types: Array<Class<*>?>?) {
      /*ignore*/
    }

    override fun consume(vararg row: Any?) {
      cnt++
    }

    val count: Int
      get() = max(cnt, 0)
  }

  // Forwards only the data rows whose index lies in [myOffset, myEndOffset) and builds the column
  // list. It ends the load by throwing PageEndException. With offset 100 and end 150, rows 0 to 99
  // are skipped, rows 100 to 149 are forwarded, and the throw comes right after row 149.
  private class RowsConsumer(
    private val myOffset: Int,
    private val myEndOffset: Int,
    firstRowIsHeader: Boolean,
    private val myRowConsumer: Consumer<GridDataConsumer.Row>,
    private val myColumnsConsumer: Consumer<List<GridDataConsumer.Column>>,
  ) : DataConsumer() {
    // -1 while the header row is being read
    var rowIdx: Int = if (firstRowIsHeader) -1 else 0
    /**
     * Once the loader declares columns, the types from the first data row no longer replace them;
     * a header row still renames them.
     */
    private var columnsAreSetByScript = false
    private var columnsToSet = ArrayList<GridDataConsumer.Column>()

    /**
     * Builds one column per name, taking the type at the same position in types, with SQL type
     * OTHER and the class's simple and full names.
     */
    override fun consumeColumns(names: Array<String?>, types: Array<Class<*>>) {
      val columns = ArrayList<GridDataConsumer.Column>(names.size)
      for (name in names) {
        val idx = columns.size
        val type = types[idx]
        columns.add(GridDataConsumer.Column(idx, name, Types.OTHER, type.simpleName, type.name))
      }
      this.columnsToSet = columns
      columnsAreSetByScript = true
    }

    override fun consume(vararg row: Any) {
      updateColumnsFromData(row)
      // The header row (index -1) is used only for column names and is never forwarded as data.
      if (rowIdx != -1 && rowIdx >= myOffset) {
        myRowConsumer.accept(GridDataConsumer.Row.create(rowIdx, row))
      }
      rowIdx++
      if (rowIdx >= myEndOffset) {
        throw PageEndException()
      }
    }

    /**
     * Columns are sent to the consumer only when the first data row (index 0) arrives. A header
     * row only renames columns, and a file with no data rows never sends columns.
     */
    fun updateColumnsFromData(row: Array<out Any?>) {
      if (rowIdx == -1) {
        val columns = ArrayList<GridDataConsumer.Column>(row.size)
        for (v in row) {
          val idx = columns.size
          val prevColumn = columnsToSet.getOrNull(idx)
          // Each header cell becomes a column name, keeping any type the loader declared at that
          // position; a null cell gives the name "null".
          columns.add(withNewName(v.toString(), prevColumn, idx))
        }
        this.columnsToSet = columns
      }
      if (rowIdx != 0) return
      if (!columnsAreSetByScript) {
        val columns = ArrayList<GridDataConsumer.Column>(row.size)
        for (v in row) {
          val idx = columns.size
          val prevColumn = columnsToSet.getOrNull(idx)
          val type: Class<*> = if (v == null) Any::class.java else v.javaClass
          // Names come from the header or loader, or default to C0, C1 and so on. Types come from
          // the first row's value classes, and a null value gives Object.
          columns.add(GridDataConsumer.Column(idx, if (prevColumn == null) "C" + idx else prevColumn.name, Types.OTHER,
                                              type.simpleName, type.name))
        }
        // Keeps any header or declared columns beyond the length of the first data row.
        while (columns.size < columnsToSet.size) {
          columns.add(columnsToSet[columns.size])
        }
        this.columnsToSet = columns
      }
      myColumnsConsumer.accept(columnsToSet)
    }

    companion object {
      /**
       * Renames a column while keeping its type information; when no earlier column exists, the
       * type is Object.
       */
      private fun withNewName(name: String, prevColumn: GridDataConsumer.Column?, idx: Int): GridDataConsumer.Column {
        if (prevColumn == null) {
          val type: Class<*> = Any::class.java
          return GridDataConsumer.Column(idx, name, Types.OTHER, type.simpleName, type.name)
        }
        return GridDataConsumer.Column(idx, name, prevColumn.type, prevColumn.typeName, prevColumn.javaClassName)
      }
    }
  }

  // Thrown to stop loading once the requested page is filled
  private class PageEndException : ProcessCanceledException()

  // Request context that serves as the key for the normalizer cache in loadImpl.
  class Context : GridDataRequest.DatabaseContext

  // Per-file loader setting whose header flag may be null; the hook-up's supplier treats null the
  // same as false.
  class ScriptedLoaderFileConfig(
    val firstRowIsHeader: Boolean?
  ) {
    fun withFirstRowIsHeader(firstRowIsHeader: Boolean?): ScriptedLoaderFileConfig = ScriptedLoaderFileConfig(firstRowIsHeader)

    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is ScriptedLoaderFileConfig) return false
      return firstRowIsHeader == other.firstRowIsHeader
    }

    override fun hashCode(): Int = firstRowIsHeader.hashCode()

    companion object {
      private val SCRIPTED_LOADER_CONFIG_ATTR = FileAttribute("scripted_loader_config", 1, true)
      private val SCRIPTED_LOADER_CONFIG = Key.create<ScriptedLoaderFileConfig>("SCRIPTED_LOADER_CONFIG")
      private val DEFAULT = ScriptedLoaderFileConfig(null)

      // A cached value is returned first. A value read as DEFAULT is not cached, so later calls
      // read the file attribute again.
      operator fun get(file: VirtualFile): ScriptedLoaderFileConfig {
        SCRIPTED_LOADER_CONFIG.get(file)?.let { return it }
        val res = read(file)
        if (res !== DEFAULT) {
          SCRIPTED_LOADER_CONFIG[file] = res
        }
        return res
      }

      // Applies transform to the current config; nothing is cached or written when the result is
      // equal.
      fun modify(file: VirtualFile, transform: (ScriptedLoaderFileConfig) -> ScriptedLoaderFileConfig) {
        val current = get(file)
        val config = transform(current)
        if (current == config) return
        SCRIPTED_LOADER_CONFIG[file] = config
        write(file, config)
      }

      operator fun set(file: VirtualFile, config: ScriptedLoaderFileConfig) {
        val current = get(file)
        if (current == config) return
        SCRIPTED_LOADER_CONFIG[file] = config
        write(file, config)
      }

      private fun write(file: VirtualFile, config: ScriptedLoaderFileConfig) {
        // Only files with an id can hold attributes. For other files the value lives only in the
        // user-data cache.
        if (file !is VirtualFileWithId) return
        try {
          SCRIPTED_LOADER_CONFIG_ATTR.writeFileAttribute(file).use { stream ->
            stream.writeNullableBool(config.firstRowIsHeader)
          }
        }
        catch (e: IOException) {
          // A write error is only logged; the cached value set by the caller stays in place.
          logger<ScriptedLoaderFileConfig>().warn(e)
        }
      }

      private fun read(file: VirtualFile): ScriptedLoaderFileConfig {
        try {
          // A file without the attribute, or without an id, gives DEFAULT.
          return (if (file is VirtualFileWithId) SCRIPTED_LOADER_CONFIG_ATTR.readFileAttribute(file) else null)?.use { stream ->
            ScriptedLoaderFileConfig(
              firstRowIsHeader = stream.readNullableBool(),
            )
          } ?: DEFAULT
        }
        catch (e: IOException) {
          logger<ScriptedLoaderFileConfig>().warn(e)
          return DEFAULT
        }
      }

      private fun AttributeOutputStream.writeNullableBool(b: Boolean?) {
        // Stores the flag in one byte: 1 for true, 0 for false and -1 for null.
        writeByte((b?.let { if (it) 1 else 0 } ?: -1))
      }

      private fun AttributeInputStream.readNullableBool(): Boolean? {
        val b = readByte().toInt()
        // Any byte other than -1 and 1 reads as false.
        return if (b == -1) null else b == 1
      }
    }
  }
}

/**
 * Returns the manager's hook-up for the file, creating a ScriptedGridDataHookUp with the given
 * loader and parent only when the manager has none yet.
 */
fun GridDataHookUpManager.getHookUp(file: VirtualFile, loader: DataLoader, parent: Disposable): ScriptedGridDataHookUp {
  val project = this.project
  return getOrCreateHookUp(
    file,
    { f: VirtualFile ->
      ScriptedGridDataHookUp(
        project,
        loader,
        f,
        // the header setting is read from the originally requested file on each use
        { ScriptedLoaderFileConfig.get(file).firstRowIsHeader }
      )
    },
    parent
  )
}
