package com.intellij.grid.scripting.rt.util

import groovy.grape.Grape
import org.apache.ivy.util.DefaultMessageLogger
import org.apache.ivy.util.Message

abstract class DatabaseExtensionScriptRunnerBase {
  fun interface ProgressMessagesConsumer {
    fun consume(message: String)
  }

  private var dependenciesProgressConsumer: ProgressMessagesConsumer? = null

  abstract fun bind(name: String, what: Any?)

  abstract fun eval(text: String): Any?

  fun setDependenciesProgressConsumer(consumer: ProgressMessagesConsumer?) {
    dependenciesProgressConsumer = consumer
  }

  /**
   * A Groovy script resolves its @Grab dependencies through Grape, which reads grape.root when it
   * starts here. Its resolution messages, up to Ivy's info level, go to the progress consumer.
   */
  protected fun initEngine(language: String) {
    if (!language.equals("groovy", ignoreCase = true)) return
    Grape.getInstance()
    Message.setDefaultLogger(object : DefaultMessageLogger(Message.MSG_INFO) {
      override fun log(msg: String?, level: Int) {
        if (msg != null && level <= Message.MSG_INFO) dependenciesProgressConsumer?.consume(msg)
      }

      override fun rawlog(msg: String?, level: Int) = log(msg, level)

      override fun doProgress() {}

      override fun doEndProgress(msg: String?) {}
    })
  }
}
