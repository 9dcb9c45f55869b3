// Stand-in for the host IDE
package com.intellij.database.run.actions

import com.intellij.openapi.util.Key

class SetFirstRowIsHeaderAction {
  // The grid's own answer to the action, kept as its user data
  abstract class Handler {
    abstract fun firstRowIsHeader(): Boolean

    abstract fun setFirstRowIsHeader(selected: Boolean)

    companion object {
      @JvmField
      val KEY = Key.create<Handler>("SetFirstRowIsHeaderAction.Handler")
    }
  }
}
