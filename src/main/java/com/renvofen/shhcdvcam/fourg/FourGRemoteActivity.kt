/*
 * Declares a subclass of FourGActivity that adds no members of its own.
 */
package com.renvofen.shhcdvcam.fourg

class FourGRemoteActivity : FourGActivity()
