/*
 * An IOException that carries only a message and no cause.
 */
package com.example.myapplication1.data.xtream

import java.io.IOException

class XtreamException(message: String) : IOException(message)
