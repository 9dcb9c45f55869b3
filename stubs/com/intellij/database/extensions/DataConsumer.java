// Stand-in for the host IDE
package com.intellij.database.extensions;

public abstract class DataConsumer {
  public abstract void consumeColumns(String[] names, Class<?>[] types);

  public abstract void consume(Object... row);
}
