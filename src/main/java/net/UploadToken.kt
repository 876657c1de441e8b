package net

/** Answer of the upload-token server: STS credentials and the OSS object to write the log to. */
data class UploadToken(
    var accessKeyId: String = "",
    var accessKeySecret: String = "",
    var securityToken: String = "",
    var endpoint: String = "",
    var bucket: String = "",
    var objectKey: String = "",
    var callbackUrl: String = "",
    var callbackBody: String = "",
)
