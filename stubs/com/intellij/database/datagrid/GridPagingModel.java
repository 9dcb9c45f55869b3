// Stand-in for the host IDE: a plain replacement with the members this plug-in calls.
package com.intellij.database.datagrid;

public interface GridPagingModel<R, C> {
  int getPageStart();

  int getPageEnd();

  int getPageSize();

  int getTotalRowCount();

  boolean isTotalRowCountPrecise();
}
