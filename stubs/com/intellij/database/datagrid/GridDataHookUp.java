// Stand-in for the host IDE
package com.intellij.database.datagrid;

import com.intellij.openapi.project.Project;

public interface GridDataHookUp<R, C> {
  Project getProject();

  GridLoader getLoader();

  GridPagingModel<R, C> getPageModel();

  GridModel<R, C> getDataModel();

  GridModel<R, C> getMutationModel();
}
