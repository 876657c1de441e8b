package camera

/** The answer code of one JieLi command: 1 for success, another code or null for failure. */
fun interface CodeCallback {
    fun onCode(code: Int?)
}
