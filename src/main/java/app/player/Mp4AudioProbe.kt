/*
 * Decides whether an MP4 file's sound tracks all have empty sample tables by walking its box tree
 * through a random-access byte source. isAudioOnly picks a file, content or HTTP source from the
 * URI scheme and gives every read one shared four-second deadline. It then hands the source to
 * BoxReader and closes it afterwards. Each source returns exactly the requested bytes at an
 * absolute offset; the HTTP one caches a single fetched block and caps its request count and total
 * bytes read. Layouts the reader cannot judge give null, while parse and I/O failures propagate as
 * exceptions.
 */
package app.player

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import java.io.Closeable
import java.io.EOFException
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL

object Mp4AudioProbe {
    fun isAudioOnly(context: Context, uri: Uri): Boolean? {
        // One deadline shared by every source and the reader; throwIfExpired compares against it
        // before each read and fetch.
        val deadline = SystemClock.elapsedRealtime() + 4_000L
        // A missing scheme is treated as a local path, and a URI without a path returns null
        // before anything is opened.
        val source: DataSource = when (uri.scheme?.lowercase()) {
            "file", null -> FileDataSource(RandomAccessFile(uri.path ?: return null, "r"), deadline)
            "content" -> {
                // Offsets are taken from the descriptor because it may describe a slice of a
                // larger file; reads are shifted by startOffset.
                val descriptor = context.contentResolver.openAssetFileDescriptor(uri, "r") ?: return null
                val startOffset = descriptor.startOffset
                val declaredLength = descriptor.declaredLength
                try {
                    val stream = descriptor.createInputStream()
                    ContentDataSource(
                        declaredLength = declaredLength,
                        stream = stream,
                        startOffset = startOffset,
                        deadline = deadline
                    )
                } catch (e: Exception) {
                    // If stream creation fails, no source owns the descriptor yet, so it is closed
                    // here before rethrowing.
                    descriptor.close()
                    throw e
                }
            }
            "http", "https" -> HttpDataSource(uri.toString(), deadline)
            else -> return null
        }
        // use closes the source even when checkAudioOnly throws; the exception still reaches the
        // caller.
        return source.use { BoxReader(it, deadline).checkAudioOnly() }
    }

    /**
     * Also reacts to thread interruption, so a cancelled probe stops at its next read or fetch.
     */
    private fun throwIfExpired(deadline: Long) {
        if (Thread.currentThread().isInterrupted
            || SystemClock.elapsedRealtime() >= deadline) {
            throw IOException("Audio sample probe expired")
        }
    }

    private interface DataSource : Closeable {
        val length: Long
        /**
         * Must return exactly count bytes starting at offset, or throw.
         */
        fun readAt(offset: Long, count: Int): ByteArray
    }

    private class FileDataSource(
        private val file: RandomAccessFile,
        private val deadline: Long
    ) : DataSource {
        /**
         * Length is read once at construction and bounds the top-level box walk.
         */
        override val length: Long = file.length()

        override fun readAt(offset: Long, count: Int): ByteArray {
            throwIfExpired(deadline)
            file.seek(offset)
            // readFully throws EOFException if fewer than count bytes remain after offset.
            return ByteArray(count).also(file::readFully)
        }

        override fun close() = file.close()
    }

    private class ContentDataSource(
        declaredLength: Long,
        private val stream: FileInputStream,
        private val startOffset: Long,
        private val deadline: Long
    ) : DataSource {
        /**
         * A negative declaredLength means unknown, so the length runs from the slice start to the
         * end of the underlying file.
         */
        override val length: Long = if (declaredLength >= 0) declaredLength
            else stream.channel.size() - startOffset

        override fun readAt(offset: Long, count: Int): ByteArray {
            throwIfExpired(deadline)
            // Moving the channel position also moves where the stream reads next, since a
            // FileInputStream shares its position with its channel.
            stream.channel.position(startOffset + offset)
            return readFully(stream, count)
        }

        override fun close() = stream.close()
    }

    private class HttpDataSource(
        private val url: String,
        private val deadline: Long
    ) : DataSource {
        /**
         * Capped at 32 fetches per source.
         */
        private var requestCount = 0
        /**
         * Counts every body byte read across all responses, skipped prefixes included, against
         * MAX_PREFIX_BYTES.
         */
        private var bytesConsumed = 0L
        private var blockOffset = 0L
        private var block = ByteArray(0)
        /**
         * Stays -1 until the first response reveals the total size; after that every response must
         * agree with it.
         */
        override var length = -1L
            private set

        /**
         * Fetching in the constructor makes length known before BoxReader reads source.length; a
         * failed first fetch throws from construction.
         */
        init { fetchBlock(0) }

        override fun readAt(offset: Long, count: Int): ByteArray {
            throwIfExpired(deadline)
            // Reads are box headers or fields of at most 16 bytes, so a single refetch at offset
            // always covers them.
            require(offset >= 0 && count > 0 && count <= 16 && offset <= length - count) {
                "Invalid HTTP read offset=$offset count=$count length=$length"
            }
            // Example: with block 0..8191 cached, a read of 8 bytes at 8190 ends at 8198, past the
            // block, so a new block is fetched starting at 8190.
            if (offset < blockOffset || offset + count > blockOffset + block.size) {
                fetchBlock(offset)
            }
            val start = (offset - blockOffset).toInt()
            // Catches a block shorter than requested, such as when the file ends before offset +
            // count.
            require(start >= 0 && start + count <= block.size) {
                "Short HTTP block offset=$offset count=$count blockOffset=$blockOffset blockSize=${block.size}"
            }
            return block.copyOfRange(start, start + count)
        }

        private fun fetchBlock(offset: Long) {
            throwIfExpired(deadline)
            requestCount++
            require(requestCount <= 32) { "HTTP probe request limit reached" }
            // The end is inclusive: offset 0 asks for bytes=0-8191, clamped to the last byte once
            // length is known.
            val requestedEnd = offset + PROBE_BLOCK_SIZE - 1
            val end = if (length >= 0) minOf(requestedEnd, length - 1) else requestedEnd
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                // Clamped to 1..1500 ms, so a zero timeout, which HttpURLConnection treats as
                // unlimited, is never set.
                val remainingMs = (deadline - SystemClock.elapsedRealtime()).coerceIn(1, 1_500)
                connection.connectTimeout = remainingMs.toInt()
                connection.readTimeout = remainingMs.toInt()
                connection.useCaches = false
                connection.setRequestProperty("Range", "bytes=$offset-$end")
                // Compressed bodies would break byte offsets; the encoding is checked again after
                // the response arrives.
                connection.setRequestProperty("Accept-Encoding", "identity")
                val status = connection.responseCode
                val contentRange = connection.getHeaderField("Content-Range").orEmpty().trim()
                val advertisedLength = connection.getHeaderField("Content-Length").orEmpty().trim()
                Log.d(
                    "EmptyAudioCompat",
                    "http_probe request=$requestCount offset=$offset end=$end " +
                        "status=$status contentRange=${contentRange.take(100)} " +
                        "contentLength=${advertisedLength.take(24)}"
                )
                val skip: Long
                val keep: Int
                // A Content-Range header is trusted even on a 200 status.
                if ((status == 206 || status == 200) && contentRange.isNotEmpty()) {
                    val match = CONTENT_RANGE_PATTERN.matchEntire(contentRange)
                        ?: throw IOException("Invalid range response")
                    val start = match.groupValues[1].toLong()
                    val rangeEnd = match.groupValues[2].toLong()
                    val total = match.groupValues[3].toLong()
                    // The server must start exactly at the requested offset, and the total must
                    // exceed the last byte sent.
                    require(start == offset && rangeEnd >= offset && total > rangeEnd) {
                        "Mismatched HTTP range start=$start end=$rangeEnd total=$total requestedOffset=$offset"
                    }
                    require(length < 0 || length == total) { "HTTP file length changed" }
                    length = total
                    skip = 0
                    // Example: offset 8190 answered with bytes 8190-9999/10000 keeps min(8192,
                    // 1810) = 1810 bytes.
                    keep = minOf(PROBE_BLOCK_SIZE, rangeEnd - offset + 1).toInt()
                } else if (status == 200) {
                    // Server ignored the range: the whole file is sent, so skip up to the offset.
                    val completeLength = advertisedLength.toLongOrNull() ?: -1
                    require(completeLength > 0 && (length < 0 || length == completeLength)) {
                        "Missing or changed full HTTP file length"
                    }
                    require(offset < completeLength) { "HTTP offset beyond file length" }
                    length = completeLength
                    skip = offset
                    // Example: a full 10000-byte response for offset 4000 skips 4000 bytes and
                    // keeps min(8192, 6000) = 6000.
                    keep = minOf(PROBE_BLOCK_SIZE, length - offset).toInt()
                } else {
                    throw IOException("Unusable HTTP range response status=$status")
                }
                val encoding = connection.contentEncoding.orEmpty().trim()
                require(encoding.isEmpty() || encoding.equals("identity", ignoreCase = true)) {
                    "Encoded HTTP response cannot provide MP4 byte offsets"
                }
                // Example: with 200000 bytes already consumed and keep 8192, skip may be at most
                // 262144 - 200000 - 8192 = 53952.
                require(skip <= MAX_PREFIX_BYTES - bytesConsumed - keep) {
                    "HTTP probe byte limit reached; server cannot seek to metadata"
                }
                block = connection.inputStream.use { stream ->
                    val buffer = ByteArray(8_192)
                    var remainingSkip = skip
                    while (remainingSkip > 0) {
                        throwIfExpired(deadline)
                        // Each read is limited to the 8192-byte scratch buffer, which is
                        // discarded.
                        val read = stream.read(buffer, 0, minOf(remainingSkip, PROBE_BLOCK_SIZE).toInt())
                        if (read <= 0) throw EOFException("Truncated HTTP prefix")
                        bytesConsumed += read
                        remainingSkip -= read
                    }
                    throwIfExpired(deadline)
                    readFully(stream, keep, deadline).also { bytesConsumed += it.size }
                }
                // block and blockOffset change together only after a complete read, so a failed
                // fetch leaves the earlier pair intact.
                blockOffset = offset
                Log.d(
                    "EmptyAudioCompat",
                    "http_probe blockOffset=$blockOffset blockSize=${block.size} " +
                        "discarded=$skip consumed=$bytesConsumed length=$length"
                )
            } finally {
                // Every fetch uses a fresh connection that is torn down here, which is why close
                // has nothing left to release.
                connection.disconnect()
            }
        }

        override fun close() = Unit

        companion object {
            const val PROBE_BLOCK_SIZE = 8_192L
            const val MAX_PREFIX_BYTES = 256L * 1_024

            /**
             * Matches values such as "bytes 0-8191/10000"; an unknown total written as "*" does
             * not match and fails the fetch.
             */
            val CONTENT_RANGE_PATTERN =
                Regex("""bytes\s*[= ]\s*(\d+)\s*-\s*(\d+)\s*/\s*(\d+)""", RegexOption.IGNORE_CASE)
        }
    }

    /**
     * data is the offset where the payload starts after the header; end is the exclusive offset
     * just past the box.
     */
    private data class Box(val type: String, val data: Long, val end: Long)

    private class BoxReader(private val source: DataSource, private val deadline: Long) {
        /**
         * Shared across all readBoxes calls on this reader, including repeated child scans from
         * findChild, capping total headers parsed at 4096.
         */
        private var boxes = 0

        fun readBoxes(start: Long, end: Long): List<Box> {
            val result = mutableListOf<Box>()
            var position = start
            while (position < end) {
                throwIfExpired(deadline)
                // At least 8 bytes must remain for a size and type header.
                boxes++
                require(boxes <= 4_096 && end - position >= 8) {
                    "Invalid MP4 box header at $position, parentEnd=$end boxes=$boxes"
                }
                val header = source.readAt(position, 8)
                val shortSize = header.decodeUInt32(0)
                val type = String(header, 4, 4, Charsets.ISO_8859_1)
                val headerSize: Long
                val size: Long
                // A size of 1 means a 64-bit size follows the type, making the header 16 bytes.
                if (shortSize == 1L) {
                    headerSize = 16
                    require(end - position >= headerSize) { "Truncated extended MP4 box at $position" }
                    val extended = source.readAt(position + 8, 8)
                    val high = extended.decodeUInt32(0)
                    // Keeping the high word within Int.MAX_VALUE keeps the shifted size positive.
                    require(high <= Int.MAX_VALUE) { "MP4 box size overflow at $position" }
                    size = (high shl 32) or extended.decodeUInt32(4)
                } else {
                    headerSize = 8
                    // A size of 0 means the box extends to its parent's end.
                    size = if (shortSize == 0L) end - position else shortSize
                }
                // Rejects boxes that overrun their parent, e.g. a 20-byte box at 90 inside a
                // parent ending at 100, and sizes too small to advance past the header.
                require(size >= headerSize && size <= end - position) {
                    "Invalid MP4 box at $position size=$size parentEnd=$end"
                }
                val dataStart = position + headerSize
                position += size
                result += Box(type, dataStart, position)
            }
            return result
        }

        // true: there are sound tracks and all have empty sample tables;
        // false: a sound track has samples; null: cannot be decided.
        fun checkAudioOnly(): Boolean? {
            val fileBoxes = readBoxes(0L, source.length)
            // Files without ftyp, fragmented files (moof or mvex) and files without exactly one
            // moov give null.
            if (fileBoxes.none { it.type == "ftyp" }) return null
            if (fileBoxes.any { it.type == "moof" }) return null
            val moov = fileBoxes.singleOrNull { it.type == "moov" } ?: return null
            val movie = readBoxes(moov.data, moov.end)
            if (movie.any { it.type == "mvex" }) return null

            var audioTracks = 0
            var unsupported = false
            for (track in movie.filter { it.type == "trak" }) {
                // A track missing its own mdia or hdlr makes the whole result undecidable.
                val media = findChild(track, "mdia") ?: return null
                val handler = findChild(media, "hdlr") ?: return null
                require(handler.end - handler.data >= 12) { "Truncated MP4 handler" }
                // The handler type sits 8 bytes into the hdlr payload, after version/flags and a
                // 4-byte field.
                val handlerType = String(source.readAt(handler.data + 8, 4), Charsets.ISO_8859_1)
                if (handlerType != "soun") continue
                audioTracks++
                val sampleTable = findChild(media, "minf")?.let { findChild(it, "stbl") }
                val sizeBox = sampleTable?.let { readBoxes(it.data, it.end) }
                    ?.singleOrNull { it.type == "stsz" || it.type == "stz2" }
                // A sound track lacking exactly one stsz or stz2 with a count field is noted, but
                // later tracks are still checked for samples.
                if (sizeBox == null || sizeBox.end - sizeBox.data < 12) {
                    unsupported = true
                    continue
                }
                // In both stsz and stz2 the sample count is the 32-bit value 8 bytes into the
                // payload; any nonzero count ends the check with false.
                if (source.readAt(sizeBox.data + 8, 4).decodeUInt32(0) > 0) return false
            }
            // Files with no sound track give null, as does any unreadable sound track.
            return if (audioTracks > 0 && !unsupported) true else null
        }

        // Null when the child is missing or appears more than once.
        private fun findChild(parent: Box, type: String): Box? =
            readBoxes(parent.data, parent.end).singleOrNull { it.type == type }
    }

    /**
     * Only the HTTP path passes a deadline, checking it before every chunk of a slow body.
     */
    private fun readFully(
        stream: InputStream,
        count: Int,
        deadline: Long? = null
    ): ByteArray {
        val buffer = ByteArray(count)
        var offset = 0
        while (offset < count) {
            if (deadline != null) throwIfExpired(deadline)
            val read = stream.read(buffer, offset, count - offset)
            if (read <= 0) throw EOFException()
            offset += read
        }
        return buffer
    }

    /**
     * Big-endian unsigned read: bytes 00 00 01 00 give 256, and FF FF FF FF gives 4294967295
     * instead of -1.
     */
    private fun ByteArray.decodeUInt32(start: Int): Long =
        ((this[start].toLong() and 0xff) shl 24) or
            ((this[start + 1].toLong() and 0xff) shl 16) or
            ((this[start + 2].toLong() and 0xff) shl 8) or
            (this[start + 3].toLong() and 0xff)
}
