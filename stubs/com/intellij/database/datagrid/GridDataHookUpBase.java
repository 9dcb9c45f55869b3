// Stand-in for the host IDE
package com.intellij.database.datagrid;

import com.intellij.database.connection.throwable.info.SimpleErrorInfo;
import com.intellij.openapi.project.Project;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class GridDataHookUpBase<R, C> implements GridDataHookUp<R, C> {
  // What the host's grid hears of the requests it made
  public interface RequestListener {
    default void requestProgress(GridRequestSource source, String text) {}

    default void requestError(GridRequestSource source, SimpleErrorInfo error) {}

    void requestFinished(GridRequestSource source, boolean success);
  }

  private final Project myProject;
  private final List<RequestListener> myListeners = new CopyOnWriteArrayList<>();

  protected GridDataHookUpBase(Project project) {
    myProject = project;
  }

  @Override
  public Project getProject() {
    return myProject;
  }

  public void addRequestListener(RequestListener listener) {
    myListeners.add(listener);
  }

  protected void notifyRequestProgress(GridRequestSource source, String text) {
    for (RequestListener l : myListeners) l.requestProgress(source, text);
  }

  protected void notifyRequestError(GridRequestSource source, SimpleErrorInfo error) {
    for (RequestListener l : myListeners) l.requestError(source, error);
  }

  protected void notifyRequestFinished(GridRequestSource source, boolean success) {
    for (RequestListener l : myListeners) l.requestFinished(source, success);
  }
}
