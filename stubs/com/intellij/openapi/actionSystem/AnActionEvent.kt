// Stand-in for the host IDE: a plain replacement with the members this plug-in calls.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project

class AnActionEvent(val project: Project?)
