/*
 * Declares an XLS-loader repository type that adds nothing to BaseIvyLocalRepository's inherited
 * behavior.
 */
package com.intellij.grid.loader.xls

import com.intellij.grid.scripting.impl.BaseIvyLocalRepository

class XlsIvyLocalRepository : BaseIvyLocalRepository()
