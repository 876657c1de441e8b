package app.device

/**
 * SD 卡状态应答：原始报文、是否插入、剩余与总容量（MB）。
 */
data class SdCardResponse(
    val raw: String,
    val inserted: Boolean,
    val freeMb: Long,
    val totalMb: Long,
)
