package com.intellij.grid.scripting.rt.bindings;

import com.intellij.util.ThrowableConsumer;
import java.util.Map;

/**
 * What a loader script sees as LOADER: it registers its load callback, which gets the parameters
 * (FILE, the path of the file to load) and the consumer of the columns and rows it reads.
 */
public interface Loader {
  void load(ThrowableConsumer<LoadContext, Exception> load);

  interface LoadContext {
    Map<String, Object> getParameters();

    DataConsumer getDataConsumer();
  }

  interface DataConsumer {
    void consumeColumns(String[] names, Class<?>[] types);

    void consume(Object... row);
  }
}
