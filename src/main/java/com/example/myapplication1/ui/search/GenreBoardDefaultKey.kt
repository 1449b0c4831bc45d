package com.example.myapplication1.ui.search

/**
 * Default content type for the genre board items: every item maps to `null`.
 */
public object GenreBoardDefaultKey : (Any?) -> Any? {
  /**
   * Every item gets the same null content type, so all items share one type.
   */
  override fun invoke(item: Any?): Nothing? = null
}
