package com.intellij.grid.scripting.impl

import com.intellij.database.datagrid.GridDataHookUpManager
import com.intellij.database.loaders.DataLoader
import com.intellij.grid.scripting.impl.ScriptedGridDataHookUp.ScriptedLoaderFileConfig
import com.intellij.openapi.Disposable
import com.intellij.openapi.vfs.VirtualFile

/**
 * The factory receives f, yet the header lambda reads the setting of the requested file; parent
 * bounds the hook-up's lifetime.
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
