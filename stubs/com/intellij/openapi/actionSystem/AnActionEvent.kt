// Stand-in for the host IDE
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project

class AnActionEvent(val project: Project?)
