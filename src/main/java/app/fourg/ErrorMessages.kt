/*
 * Turns failed remote operations into short Chinese messages for the user. buildErrorMessage
 * starts from a fallback chosen for each operation by operationFailureMessage. It then checks
 * known error identifiers and code or status combinations, and otherwise appends a cleaned server
 * reason from extractReadableReason. networkErrorMessage cleans DeviceException messages the same
 * way. Whenever extraction returns null, the caller's fallback is shown.
 */
package app.fourg

object ErrorMessages {
    /**
     * Operation names not listed here get the generic remote-connection message, so each new
     * operation needs its own entry.
     */
    fun operationFailureMessage(operation: String): String = when (operation) {
        "GPSSendVerifyMessage" -> "验证码发送失败"
        "GpsVerifyingPassword" -> "找回密码失败，请检查手机号和验证码"
        "DeviceNumberRegisterAccount" -> "注册失败，请检查注册信息和验证码"
        "loginSystem" -> "登录失败"
        "getEnterpriseByID" -> "账号信息加载失败"
        "modifyEnterprise" -> "用户资料保存失败"
        "modifyEnterprisePwd" -> "账号密码修改失败"
        "deleteEnterprise" -> "注销账号失败"
        "modifyUserPwd" -> "设备密码修改失败"
        "resetUserPWD" -> "设备密码重置失败"
        "unbundlingDevice" -> "解绑设备失败"
        "SetGpsUserFullNameAndPlateNumber" -> "设备资料保存失败"
        "loadUser" -> "设备资料加载失败"
        "MoveDevice" -> "添加设备失败"
        "getDeviceList" -> "设备列表加载失败"
        "LoginOut" -> "退出登录失败"
        "resetCustomerPWD" -> "密码重置失败"
        "RefreshMds" -> "登录状态更新失败，请重新登录"
        else -> "远程连接失败"
    }

    fun buildErrorMessage(
        operation: String,
        code: Int,
        reason: String,
        message: String,
        status: Int
    ): String {
        val fallback = operationFailureMessage(operation)
        // Reason takes priority over message. When both are blank the text is empty, which
        // extractReadableReason rejects, so the result is the fallback.
        val sourceText = when {
            reason.isNotBlank() -> reason
            message.isNotBlank() -> message
            else -> ""
        }
        // 只取括号前的错误标识用于匹配
        val pre = sourceText.trim().substringBefore('(').substringBefore('（').trim()
        // Branch order matters: an identifier match wins over any code check, so NotExistMacid
        // with code 403 still reports the missing device.
        return when {
            pre.equals("NotExistMacid", ignoreCase = true) -> {
                when (operation) {
                    "MoveDevice" -> "添加设备失败，设备不存在，请核对IMEI"
                    "DeviceNumberRegisterAccount" -> "注册失败，设备不存在，请核对IMEI"
                    else -> "$fallback，设备不存在，请核对IMEI"
                }
            }
            pre.equals("BoundedByOther", ignoreCase = true) ->
                "添加设备失败，设备已被其他账号绑定"
            pre.equals("DeviceExist", ignoreCase = true) ->
                "设备已在当前账号下"
            // These operation-specific codes are checked before the general 403 and 50019 checks.
            operation == "DeviceNumberRegisterAccount" && code == 1001 -> "账号已注册，请直接登录或找回密码"
            operation == "DeviceNumberRegisterAccount" && code == 500 -> "注册失败，该设备已被其他账号占用"
            operation == "deleteEnterprise" && status == 2 -> "账号下仍有设备，请先解除绑定"
            code == 403 -> "登录已失效，请重新登录"
            code == 50019 -> "$fallback，当前账号无操作权限"
            operation == "loginSystem" && code == 404 -> "登录失败，请检查账号和密码"
            else -> {
                val detail = extractReadableReason(sourceText) ?: return fallback
                // A detail that already contains 失败 is shown alone, so the failure word is not
                // doubled. Otherwise the fallback is cut at its first full-width comma:
                // "找回密码失败，请检查…" keeps "找回密码失败", while a fallback with no comma is kept whole.
                if (detail.contains("失败")) detail else "${fallback.substringBefore('，')}，$detail"
            }
        }
    }

    fun networkErrorMessage(error: Exception, fallback: String): String {
        // Any error that is not a DeviceException always gets the caller's fallback.
        if (error !is DeviceException) return fallback
        val detail = extractReadableReason(error.message.orEmpty()) ?: return fallback
        // Network-related details are prefixed with the fallback's first clause. Any other
        // readable detail replaces the fallback entirely.
        return if (detail.contains("网络") || detail.contains("互联网") || detail.startsWith("连接超时")) {
            "${fallback.substringBefore('，')}，$detail"
        } else detail
    }

    private fun extractReadableReason(value: String): String? {
        // Removes a bracketed numeric code such as "(HTTP 500)" or "（-1）" wherever it appears.
        val cleaned = value.trim()
            .replace(Regex("[（(]\\s*(?:HTTP\\s*)?-?\\d+\\s*[）)]"), "")
            .trim()
        // Blank text, text over 120 characters, and text with line breaks all yield null.
        if (cleaned.isBlank() || cleaned.length > 120 || '\n' in cleaned || '\r' in cleaned) return null
        // At least one CJK unified ideograph is required, so purely English server text is never
        // shown.
        if (!cleaned.any { it.code in 0x4E00..0x9FFF }) return null
        if (
            cleaned.startsWith("操作失败") ||
            cleaned == "失败" ||
            cleaned.contains("未提供具体原因") ||
            cleaned.contains("错误码")
        ) return null
        // Any run of three or more Latin letters other than IMEI, WiFi or UUID rejects the text.
        // "设备WiFi未连接" passes, while "设备NullPointer异常" returns null.
        val containsEnglishDiagnostic = Regex("[A-Za-z]{3,}")
            .findAll(cleaned)
            .any { match -> match.value !in setOf("IMEI", "WiFi", "UUID") }
        return if (containsEnglishDiagnostic || '{' in cleaned || '}' in cleaned || cleaned.contains("http", true))
            null else cleaned
    }
}
