// Stand-in for the host IDE
package com.intellij.database.datagrid;

public interface GridPagingModel<R, C> {
  int getPageStart();

  int getPageEnd();

  int getPageSize();

  int getTotalRowCount();

  boolean isTotalRowCountPrecise();
}
