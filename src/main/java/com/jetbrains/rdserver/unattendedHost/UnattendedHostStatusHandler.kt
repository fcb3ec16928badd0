/*
 * Serves a GET endpoint on the IDE's built-in HTTP server that, after matching a shared token read
 * from the environment or a system property, either returns status JSON or closes (and optionally
 * restarts) the application. isSupported claims requests by path prefix, isAccessible admits them
 * only while a token is configured, and process checks the query token before choosing the exit or
 * status branch. Path pieces, parameter names and the content type come from a companion that
 * unpacks XOR-masked strings and decodes each one lazily into a cache by index.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.impl.LaterInvocator
import com.intellij.util.application
import com.intellij.util.text.nullize
import com.jetbrains.rdserver.Q.BuiltInServerApi
import io.netty.buffer.ByteBufAllocator
import io.netty.buffer.ByteBufUtil
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.QueryStringDecoder
import java.nio.CharBuffer
import kotlin.text.Charsets
import org.jetbrains.ide.HttpRequestHandler
import org.jetbrains.io.send

class UnattendedHostStatusHandler : HttpRequestHandler() {
    /**
     * Matched with startsWith, so any URI beginning with this prefix is claimed, query string
     * included.
     */
    private val statusPrefix: String = (BuiltInServerApi.instance.pathPrefix() + decodeString(1749230701, -1749249228, 91093710632782L.toInt()))

    private val tokenVariableName: String = decodeString(1749230700, -1749221506, 91093710632782L.toInt())
    /**
     * Read once at construction; the environment variable wins, and a blank value counts as absent
     * (nullize(true)), so it falls through to the system property and ends null if both are blank
     * or missing.
     */
    private val token: String? = System.getenv(tokenVariableName).nullize(true)
        ?: System.getProperty(tokenVariableName).nullize(true)

    override fun isSupported(request: FullHttpRequest): Boolean {
        return request.method() == HttpMethod.GET && request.uri().startsWith(statusPrefix);
    }

    override fun isAccessible(request: HttpRequest): Boolean {
        // With no token configured the built-in server refuses the request before process runs.
        return !token.isNullOrEmpty()
    }

    override fun process(urlDecoder: QueryStringDecoder, request: FullHttpRequest, context: ChannelHandlerContext): Boolean {
        val parameters = urlDecoder.parameters()
        // Only the first value is used and a blank one becomes null; a missing or blank token
        // therefore never equals the configured one and gets 403.
        val rdToken = parameters?.get(decodeString(-2032858749, 2032847108, 22215832984239L.toInt()))?.firstOrNull()?.nullize(true)
        // The whole value list is kept: a non-empty list means the parameter appeared in the
        // query, whatever its value.
        val rdExit = parameters?.get(decodeString(-2032858751, 2032833845, 22215832984239L.toInt()))

        // Returning true after each response marks the request as handled so no other handler sees
        // it.
        if (token == null) {
            val response = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.FORBIDDEN)
            response.send(context.channel(), request)
            return true
        } else if(rdToken != token) {
            val response = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.FORBIDDEN)
            response.send(context.channel(), request)
            return true
        } else if (rdExit != null && rdExit.isNotEmpty()) {
            val statusResponse = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK)
            statusResponse.send(context.channel(), request)
            // The first task runs under any modality and closes open modal dialogs; the second
            // waits for NON_MODAL, so it runs only after no modal is active, then exits with force
            // and confirmation set, restarting only when the restart parameter has at least one
            // value.
            application.invokeLater(Runnable { LaterInvocator.forceLeaveAllModals() }, ModalityState.any())
            application.invokeLater(Runnable { application.exit(true, true, !parameters[restartParameterKey].isNullOrEmpty()) }, ModalityState.NON_MODAL)
            return true
        } else {
            val jsonStatus = UnattendedStatusUtil.getStatusJson();
            // The JSON is UTF-8 encoded into a buffer from the default allocator and sent with the
            // decoded content-type header.
            val response = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, ByteBufUtil.encodeString(ByteBufAllocator.DEFAULT, CharBuffer.wrap(jsonStatus), Charsets.UTF_8))
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, decodeString(-2032858737, 2032856319, 22215832984239L.toInt()))
            response.send(context.channel(), request)
            return true
        }

    }

    // Strings are kept packed and XOR-masked; each one is decoded on first use and cached.
    private companion object {
        /**
         * Cycled by character index modulo 7 and combined with each batch's salt.
         */
        private val CHUNK_KEY = intArrayOf(104, 80, 92, 55, 104, 47, 41)

        /**
         * Indexed by the low byte of a packed string's first character; the entry is the seed
         * subtracted from both starting key bytes.
         */
        private val SEED_TABLE = intArrayOf(
            51, 57, 112, 76, 114, 27, 116, 223, 59, 193, 211, 101, 248, 232, 81, 200,
            32, 153, 17, 144, 42, 246, 94, 93, 140, 190, 195, 172, 249, 177, 214, 184,
            41, 103, 45, 222, 31, 129, 40, 152, 162, 247, 170, 221, 115, 23, 174, 118,
            181, 20, 160, 243, 96, 219, 105, 66, 169, 1, 69, 46, 179, 38, 14, 250,
            189, 106, 111, 87, 188, 60, 65, 227, 202, 127, 54, 22, 225, 7, 119, 194,
            29, 201, 63, 142, 53, 237, 48, 235, 9, 10, 68, 137, 19, 133, 12, 126,
            149, 199, 143, 33, 95, 182, 78, 74, 128, 148, 37, 55, 97, 187, 167, 230,
            228, 171, 72, 89, 62, 125, 99, 58, 6, 155, 147, 151, 113, 156, 244, 197,
            79, 134, 88, 109, 210, 49, 122, 212, 150, 220, 175, 180, 21, 13, 176, 239,
            165, 15, 121, 130, 229, 35, 238, 24, 231, 85, 0, 25, 98, 36, 108, 52,
            158, 4, 73, 139, 203, 207, 183, 16, 80, 166, 56, 209, 240, 124, 252, 253,
            242, 77, 216, 92, 5, 215, 157, 47, 185, 67, 146, 236, 34, 18, 163, 71,
            39, 186, 206, 213, 120, 173, 159, 8, 50, 191, 218, 2, 43, 44, 28, 117,
            3, 161, 26, 178, 224, 107, 61, 132, 233, 64, 11, 30, 254, 164, 102, 83,
            138, 217, 123, 198, 110, 196, 70, 204, 168, 131, 192, 208, 154, 241, 91, 226,
            82, 75, 100, 255, 234, 145, 136, 90, 86, 251, 104, 205, 245, 135, 141, 84
        )

        private val packedStrings: Array<String?> = unpackStrings()
        /**
         * Parallel to packedStrings: slot i caches the decoded form of packed slot i.
         */
        private val decodedStrings = arrayOfNulls<String>(12)

        private val restartParameterKey: String =
            xorString("", 97, intArrayOf(25, 101, 82, 28, 80, 36, 112))

        // Each batch is a run of chunks; the first chunk length is given, every later chunk is prefixed by its length.
        private fun unpackStrings(): Array<String?> {
            val strings = arrayOfNulls<String>(12)
            var count = 0
            for ((packed, firstLength, salt) in listOf(Triple("", 7, 19), Triple("", 21, 20))) {
                var length = firstLength
                var offset = 0
                while (true) {
                    // For example, if the character right after a 7-character first chunk has code
                    // 5, the next string is the 5 characters after it and the offset moves 1 + 5
                    // further.
                    val chars = packed.substring(offset, offset + length).toCharArray()
                    for (index in chars.indices) {
                        chars[index] = (chars[index].code xor (salt xor CHUNK_KEY[index % 7])).toChar()
                    }
                    strings[count++] = String(chars).intern()
                    offset += length
                    if (offset >= packed.length) break
                    length = packed[offset].code
                    offset++
                }
            }
            return strings
        }

        private fun xorString(data: String, salt: Int, key: IntArray): String {
            val chars = data.toCharArray()
            for (index in chars.indices) {
                chars[index] = (chars[index].code xor (salt xor key[index % key.size])).toChar()
            }
            return String(chars).intern()
        }

        private fun decodeString(selector: Int, mask: Int, key: Int): String {
            // The result must fall in 0..11, since both string arrays hold 12 slots.
            val index = (selector xor key xor 0x5329) and 0xffff
            decodedStrings[index]?.let { return it }
            val chars = packedStrings[index]!!.toCharArray()
            val seed = SEED_TABLE[chars[0].code and 0xff]
            // The low byte of mask xor key seeds even positions and the second byte odd ones; each
            // minus the seed wraps into 0..255, so a byte of 10 with seed 30 gives -20 + 256 =
            // 236.
            val mixed = mask xor key
            var even = (mixed and 0xff) - seed
            if (even < 0) {
                even += 256
            }
            var odd = ((mixed and 0xffff) ushr 8) - seed
            if (odd < 0) {
                odd += 256
            }
            for (i in chars.indices) {
                if (i % 2 == 0) {
                    chars[i] = (chars[i].code xor even).toChar()
                    // The key rotates right by 3 within 8 bits and is XORed with the decoded
                    // character, so each character's key depends on all earlier decoded characters
                    // of the same parity.
                    even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
                } else {
                    chars[i] = (chars[i].code xor odd).toChar()
                    odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
                }
            }
            val decoded = String(chars).intern()
            decodedStrings[index] = decoded
            return decoded
        }
    }
}
