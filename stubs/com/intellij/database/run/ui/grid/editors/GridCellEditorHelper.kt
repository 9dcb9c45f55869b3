// Stand-in for the host IDE
package com.intellij.database.run.ui.grid.editors

import java.util.Objects

object GridCellEditorHelper {
  @JvmStatic
  fun areValuesEqual(a: Any?, b: Any?): Boolean = Objects.deepEquals(a, b)
}
