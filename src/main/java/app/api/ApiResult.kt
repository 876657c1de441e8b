package app.api

data class ApiResult<T>(
    var resultCode: Int = -1,
    var status: String = "",
    var errorMsg: String = "",
    var errorMsgTrnId: Int = -1,
    var data: T,
    var bodyString: String = ""

){
    /** The form `ApiResult(code, dataValue = x)` that the protocol classes use. */
    constructor(resultCode: Int, dataValue: T) : this(resultCode = resultCode, data = dataValue)

    /** The form `ApiResult(code = c, message = m, data = x)`; with no data, data is null. */
    @Suppress("UNCHECKED_CAST")
    constructor(code: Int, message: String = "", data: T? = null) :
        this(resultCode = code, errorMsg = message, data = data as T)

    /**
     * Non-negative codes other than 404 count as success; the default -1 never does.
     */
    @get:JvmName("isSuccessValue")
    val isSuccess: Boolean
        get() = resultCode > -1 && resultCode != 404

    fun isSuccess(): Boolean = isSuccess

    @get:JvmName("dataValueOf")
    var dataValue: T
        get() = data
        set(value) { data = value }

    fun getDataValue(): T = data

    val resultCodeValue: Int get() = resultCode

    val bodyStringValue: String get() = bodyString

    val errorMsgValue: String get() = errorMsg

    /** The data; `result()` reads like a call. */
    operator fun invoke(): T = data

    /** The data, or an exception when there is none. */
    fun getOrThrow(): T = data ?: throw IllegalStateException("no data: code=$resultCode $errorMsg")

    fun setRespCode(code: Int) { resultCode = code }

    fun setRespMsg(msg: String) { errorMsg = msg }

    fun setRespBody(body: String) { bodyString = body }

    fun getRespBody(): String = bodyString

    fun setBody(body: T) { data = body }
}
