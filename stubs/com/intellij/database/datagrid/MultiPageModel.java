// Stand-in for the host IDE
package com.intellij.database.datagrid;

public interface MultiPageModel<R, C> extends GridPagingModel<R, C> {
  void setPageStart(int start);

  void setPageEnd(int end);

  void setPageSize(int size);

  void setTotalRowCount(int count, boolean precise);

  boolean isTotalRowCountUpdateable();

  void setTotalRowCountUpdateable(boolean updateable);
}
