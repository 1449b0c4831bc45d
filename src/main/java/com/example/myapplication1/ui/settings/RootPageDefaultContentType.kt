package com.example.myapplication1.ui.settings

/** Default `contentType` for the root page's items: no content type for any item. */
internal val RootPageDefaultContentType: (Any?) -> Nothing? = { null }
