package com.intellij.grid.scripting.impl

import java.nio.file.Path
import org.apache.ivy.plugins.resolver.IBiblioResolver

/**
 * An Ivy resolver over the local Maven repository, named after its class. The Grape config puts
 * every one registered with ServiceLoader first in its chain.
 */
abstract class BaseIvyLocalRepository : IBiblioResolver() {
  init {
    name = javaClass.simpleName
    root = Path.of(System.getProperty("maven.repo.local") ?: (System.getProperty("user.home") + "/.m2/repository")).toUri().toString()
    isM2compatible = true
  }
}
