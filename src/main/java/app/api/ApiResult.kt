package app.api

data class ApiResult<T>(
    var resultCode: Int = -1,
    var status: String = "",
    var errorMsg: String = "",
    var errorMsgTrnId: Int = -1,
    var data: T,
    var bodyString: String = ""

){
    /**
     * Non-negative codes other than 404 count as success; the default -1 never does.
     */
    val isSuccess: Boolean
        get() = resultCode > -1 && resultCode != 404
}
