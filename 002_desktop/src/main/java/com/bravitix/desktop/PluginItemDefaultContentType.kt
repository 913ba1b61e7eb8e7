/*
 * Default content-type function that returns null for every item given.
 */
package com.bravitix.desktop

internal object PluginItemDefaultContentType : (Any?) -> Nothing? {
  override fun invoke(it: Any?): Nothing? = null
}
