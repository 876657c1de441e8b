package app.shutter

/**
 * One callback receives every ShutterEvent subtype, so implementations dispatch on the type.
 */
interface CaseEventListener {

    /**
     * 事件回调，如文件保存变更、异常信息、模式切换等信息回调
     *
     * @param event 回调事件
     */
    fun onCaseEventChange(event: ShutterEvent)
}
