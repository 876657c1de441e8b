/*
 * Extends k_2 with overrides of e and f that ignore every argument and return Unit.
 */
package com.renvofen.shhcdvcam.ui.fragment.upgrade

import e5.k_2
import g5.a_2

private class EmptyTransferCallback(private val code: Int) : k_2() {
    override fun e(info: a_2?) = Unit
    override fun f(result: Int, index: Int, data: ByteArray?) = Unit
}
