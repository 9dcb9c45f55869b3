package com.intellij.grid.scripting.impl

import com.intellij.database.datagrid.DataConsumer
import java.util.function.Consumer

/**
 * Keeps the last size rows it was given, in order: the last page.
 */
class CyclicConsumer(private val size: Int) : Consumer<DataConsumer.Row> {
  private val last = ArrayDeque<DataConsumer.Row>(size)

  val rows: List<DataConsumer.Row>
    get() = last.toList()

  override fun accept(row: DataConsumer.Row) {
    if (last.size == size) last.removeFirst()
    last.addLast(row)
  }
}
