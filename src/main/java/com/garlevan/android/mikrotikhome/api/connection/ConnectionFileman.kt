/*
 * Transfers files between this device and the router with fileman request messages, as a chain of
 * asynchronous request and reply handlers. A download sends an open-read request, takes the size
 * from the reply, and then downloadMore asks for one chunk at a time, writing each chunk to the
 * target stream and sending the next request from inside the previous reply's handler. An upload
 * opens a write session, and uploadMore reads one chunk from the input stream and sends the next
 * chunk only after the previous write is answered. The stdId of the open reply is the session id
 * that every later read, write and cancel carries. The OnTransfer listener is told of the start,
 * the total, the progress and, for downloads, completion.
 */
package com.garlevan.android.mikrotikhome.api.connection

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.api.message.MessageHandler
import com.garlevan.android.mikrotikhome.api.nova.Nova
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

@Throws(FileNotFoundException::class)
fun Connection.downloadFile(context: Context, filename: String, uri: Uri, onTransfer: Connection.OnTransfer) {
    onTransfer.started()
    val out = context.contentResolver.openOutputStream(uri)
    val openReadReq = Message(true, Nova.fileman.CMD_OPEN_READ, intArrayOf(2, 2))
    openReadReq.addField(Nova.fileman.NAME, filename)
    val openReadRcv = MessageHandler(openReadReq)
    openReadRcv.setOnMessageReceived { msg ->
        if (msg.hasErrors()) {
            Log.e("connection", "Failed to download '$filename': ${msg.error}")
            return@setOnMessageReceived
        }
        // A reply without an integer SIZE field makes !! throw inside this handler.
        val filesize = msg.findField(Nova.fileman.SIZE).int!!
        onTransfer.setTotalBytes(filesize)
        downloadMore(msg.stdId, 0, filesize, out, onTransfer)
    }
    sendMessage(openReadRcv)
}

/**
 * Writes into an in-memory buffer, so no stream is opened here and nothing is declared as thrown.
 */
fun Connection.downloadFile(filename: String, os: ByteArrayOutputStream, onTransfer: Connection.OnTransfer) {
    onTransfer.started()
    val openReadReq = Message(true, Nova.fileman.CMD_OPEN_READ, intArrayOf(2, 2))
    openReadReq.addField(Nova.fileman.NAME, filename)
    val openReadRcv = MessageHandler(openReadReq)
    openReadRcv.setOnMessageReceived { msg ->
        if (msg.hasErrors()) {
            Log.e("connection", "Failed to download '$filename': ${msg.error}")
        } else {
            val filesize = msg.findField(Nova.fileman.SIZE).int!!
            // Only this overload also checks the open reply for a non-positive size. On an error
            // or such a size, it logs and starts no read.
            if (filesize <= 0) {
                Log.e("connection", "Invalid file size for file '$filename': $filesize")
            } else {
                onTransfer.setTotalBytes(filesize)
                downloadMore(msg.stdId, 0, filesize, os, onTransfer)
            }
        }

    }
    sendMessage(openReadRcv)
}

@Throws(FileNotFoundException::class)
fun Connection.downloadFile(filename: String, file_path: String, onTransfer: Connection.OnTransfer) {
    onTransfer.started()
    // The local file is created or truncated at this point, before the router has answered the
    // open request.
    val fos = FileOutputStream(file_path)
    val openReadReq = Message(true, Nova.fileman.CMD_OPEN_READ, intArrayOf(2, 2))
    openReadReq.addField(Nova.fileman.NAME, filename)
    val openReadRcv = MessageHandler(openReadReq)
    openReadRcv.setOnMessageReceived { msg ->
        if (msg.hasErrors()) {
            Log.e("connection", "Failed to download '$filename': ${msg.error}")
            return@setOnMessageReceived
        }
        val filesize = msg.findField(Nova.fileman.SIZE).int!!
        onTransfer.setTotalBytes(filesize)
        downloadMore(msg.stdId, 0, filesize, fos, onTransfer)
    }
    sendMessage(openReadRcv)
}

// Each received chunk triggers the next read request until the whole file is in or the transfer is interrupted
private fun Connection.downloadMore(
        sessionId: Int,
        downloaded: Int,
        filesize: Int,
        fos: OutputStream?,
        listener: Connection.OnTransfer
) {
    // The read request carries only the session id and CHUNK_SIZE and no offset, so downloaded is
    // tracked only on this side, for progress and for the end check.
    val readReq = downloadChunk(sessionId)
    val downloadRcv = MessageHandler(readReq)
    downloadRcv.setOnMessageReceived { msg ->
        val chunk = msg.findField(Nova.fileman.CHUNK3).raw
        try {
            fos!!.write(chunk)
        } catch (e: IOException) {
            // a chunk that cannot be stored ends the download, which is then not completed
            e.printStackTrace()
            return@setOnMessageReceived
        }

        // With filesize 2500 and replies of 1000, 1000 and 500 bytes, dl becomes 1000, 2000 and
        // then 2500, and only the third reply reaches the closing branch.
        val dl = downloaded + chunk.size
        if (dl != filesize && !listener.isInterrupted()) {
            downloadMore(sessionId, dl, filesize, fos, listener)
            // The next request goes out before progress is reported, so the progress callback runs
            // while the next read is already pending.
            listener.setProgress(dl)
        } else {
            // This branch is reached either on completion or on interruption, and the stream is
            // closed in both cases, but onCompleted fires only when every byte arrived.
            try {
                fos!!.close()
                if (dl == filesize) {
                    listener.onCompleted()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }

            // An interrupted download still reports the partial count it reached.
            listener.setProgress(dl)
        }
    }
    sendMessage(downloadRcv)
}

/**
 * Builds a read request for up to CHUNK_SIZE bytes within the given session.
 */
private fun downloadChunk(sessionId: Int): Message {
    val read = Message(true, Nova.fileman.CMD_READ, intArrayOf(2, 2))
    read.addField(Nova.fileman.SIZE, Connection.CHUNK_SIZE)
    read.stdId = sessionId
    return read
}

@Throws(IOException::class)
fun Connection.uploadFile(context: Context, filename: String, uri: Uri, onTransfer: Connection.OnTransfer) {
    onTransfer.started()
    // A null stream from the resolver makes !! throw before any request is sent.
    val fin = context.contentResolver.openInputStream(uri)!!
    // The total size is the provider's SIZE column; available() on the fresh stream only stands in
    // when the provider gives none.
    val filesize = context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
            ?.use { if (it.moveToFirst()) it.getLong(0).toInt() else null } ?: fin.available()
    val openWriteReq = Message(true, Nova.fileman.CMD_OPEN_WRITE, intArrayOf(2, 2))
    openWriteReq.addField(Nova.fileman.NAME, filename)
    val openWriteRcv = MessageHandler(openWriteReq)
    // The handler uses the reply only for its stdId, and writing starts at offset 0.
    openWriteRcv.setOnMessageReceived { msg ->
        onTransfer.setTotalBytes(filesize)
        uploadMore(msg.stdId, 0, filesize, fin, onTransfer)
    }
    sendMessage(openWriteRcv)
}

@Throws(FileNotFoundException::class)
fun Connection.uploadFile(filename: String, file: File, onTransfer: Connection.OnTransfer) {
    onTransfer.started()
    val fin = FileInputStream(file)
    val openWriteReq = Message(true, Nova.fileman.CMD_OPEN_WRITE, intArrayOf(2, 2))
    openWriteReq.addField(Nova.fileman.NAME, filename)
    val openWriteRcv = MessageHandler(openWriteReq)
    openWriteRcv.setOnMessageReceived { msg ->
        val filesize = file.length().toInt()
        onTransfer.setTotalBytes(filesize)
        uploadMore(msg.stdId, 0, filesize, fin, onTransfer)
    }
    sendMessage(openWriteRcv)
}

private fun Connection.uploadMore(
        sessionId: Int,
        uploaded: Int,
        filesize: Int,
        fin: InputStream,
        listener: Connection.OnTransfer
) {
    // A fresh buffer is allocated on every call, and uploadChunk copies it when fewer bytes were
    // read.
    val buffer = ByteArray(Connection.CHUNK_SIZE)
    var dlen = 0
    try {
        // The end of the stream (-1) gives an empty chunk.
        dlen = maxOf(fin.read(buffer), 0)
    } catch (e: IOException) {
        // A file that cannot be read ends the upload: the remote side cancels the session.
        e.printStackTrace()
        sendMessage(MessageHandler(cancelFileSession(sessionId)))
        return
    }
    var lastChunk = false
    // This is decided from the bytes actually read, as a stream may return fewer than a chunk
    // before its end. With filesize 2500, the write that brings the total to 2500 is the last, as
    // is one that finds the stream at its end.
    if (dlen == 0 || uploaded + dlen >= filesize) {
        lastChunk = true
    }

    val writeReq = uploadChunk(sessionId, buffer, dlen, lastChunk)
    val writeRcv = MessageHandler(writeReq)
    // The running total is captured here so that the reply handler can pass it on without reading
    // the stream again.
    val ul = uploaded + dlen
    writeRcv.setOnMessageReceived {
        // After the last chunk is acknowledged, only the progress is set to the full size and no
        // further write or cancel is sent.
        if (lastChunk) {
            listener.setProgress(filesize)
        } else {
            if (listener.isInterrupted()) {
                // An interrupt is noticed only between chunks, once the current write has been
                // answered.
                val cancel = cancelFileSession(sessionId)
                sendMessage(MessageHandler(cancel))
            } else {
                uploadMore(sessionId, ul, filesize, fin, listener)
                listener.setProgress(ul)
            }
        }
    }
    sendMessage(writeRcv)
}

/**
 * Sends exactly dlen bytes: a 500-byte read into a larger buffer gives a new 500-byte array, while
 * a full read sends the buffer unchanged. The LAST_CHUNK flag is added only to the final write.
 */
private fun uploadChunk(sessionId: Int, data: ByteArray, dlen: Int, last: Boolean): Message {
    val msg = Message(true, Nova.fileman.CMD_WRITE, intArrayOf(2, 2))
    var chunk = data
    if (chunk.size > dlen) {
        chunk = ByteArray(dlen)
        System.arraycopy(data, 0, chunk, 0, dlen)
    }
    msg.addField(Nova.fileman.CHUNK3, chunk)
    if (last) {
        msg.addField(Nova.fileman.LAST_CHUNK, true)
    }
    msg.stdId = sessionId
    return msg
}

/**
 * Ends the given session, and is used on a read failure and on an interrupted upload.
 */
private fun cancelFileSession(sessionId: Int): Message {
    val msg = Message(true, Nova.fileman.CMD_CANCEL, intArrayOf(2, 2))
    msg.stdId = sessionId
    return msg
}
