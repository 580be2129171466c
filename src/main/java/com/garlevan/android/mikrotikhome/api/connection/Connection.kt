/*
 * Turns Message objects into frames for a router link and back, using a native proxy to wrap and
 * unwrap frames once a secure session exists. Outgoing frames go through sendCmd into outBuf,
 * where outHandler wraps them according to proto. Incoming frames land in inBuf, where inHandler
 * unwraps them by their type byte, decodes them and hands each one to a one-shot MessageHandler
 * with the same request id or to persistent MessagePathHandlers. Login runs on its own thread in
 * this order: connect, then setupConnection in the subclass, then doLogin and startKeyExchange,
 * with a fallback to proto 5 and a challenge login, then onLogin and an optional romon hop. The
 * fields proto, proxyref, needsHandshake and isConnecting are shared by the login thread and both
 * queue handlers, and close() puts them back to their starting values.
 */
package com.garlevan.android.mikrotikhome.api.connection

import android.content.Context
import android.util.Log
import com.garlevan.android.mikrotikhome.JNILib
import com.garlevan.android.mikrotikhome.api.ErrorCodes
import com.garlevan.android.mikrotikhome.api.connection.mac.MacConnection
import com.garlevan.android.mikrotikhome.api.connection.tcp.TcpConnection
import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.api.message.MessageHandler
import com.garlevan.android.mikrotikhome.api.message.MessagePathHandler
import com.garlevan.android.mikrotikhome.api.nova.Nova
import com.garlevan.android.mikrotikhome.api.nova.NovaInfo
import com.garlevan.android.mikrotikhome.api.nova.NovaMproxy
import com.garlevan.android.mikrotikhome.api.nova.NovaPacman
import com.garlevan.android.mikrotikhome.api.nova.NovaRomon
import com.garlevan.android.mikrotikhome.api.nova.NovaSystem
import com.garlevan.android.mikrotikhome.api.nova.NovaUserman
import com.garlevan.android.mikrotikhome.utils.MtUtils
import java.util.Locale
import java.util.Random
import java.util.Timer
import java.util.Vector
import java.util.concurrent.TimeUnit

/**
 * Subclasses supply the socket side through setupConnection, disconnect and the byte counters, and
 * create() in the companion chooses between them by the form of HOST.
 */
abstract class Connection {
    /**
     * Only subclasses can set this, and doLogin sends CMD_GETINFO only while it is true.
     */
    open var isConnected = false
        protected set
    /** Read by inHandler's wait for type-5 frames, written from the login thread. */
    @Volatile
    private var isConnecting = false
    /**
     * Both are millisecond timestamps, and 0 means nothing has been sent or received yet, in which
     * case checkTimeout does nothing.
     */
    private var last_sent: Long = 0
    private var last_received: Long = 0
    /**
     * The watchdog in checkTimeout runs only when this is true.
     */
    private var timeout_enabled = false
    /**
     * This is set when onKEX falls back to proto 5, and doLogin then leaves the info request to
     * the challenge login.
     */
    private var oldProxy = false
    private var permissions: Int = 0
    var boardname = "x86"
    var displayName = "x86"
    @Volatile
    private var needsHandshake = true
    /**
     * Each frame added here runs through inHandler, and getData also polls frames straight from
     * it, which is how secureInit and startKeyExchange read handshake replies.
     */
    protected val inBuf: FrameQueue = FrameQueue(24)
    /**
     * sendCmd puts frames here, and outHandler.postProcess wraps each one for the current proto.
     */
    protected val outBuf: FrameQueue = FrameQueue(24)
    /**
     * It is -1 until doLogin sets 6, or until onKEX falls back to 5. The value chooses which
     * JNILib calls wrap and unwrap frames, and 1 enables the relay path prefix kept in relayId.
     */
    var proto = -1
    private var notifier: MtNotifier? = null
    /**
     * This field is used only with proto 1, because protos 5 and 6 keep the relay id inside the
     * native proxy.
     */
    private var relayId = -1
    /**
     * These are one-shot handlers, each removed when the reply with its request id arrives;
     * pathHandlers stay registered until they are removed or cleared.
     */
    internal var handlers = Vector<MessageHandler>()
    internal var pathHandlers = Vector<MessagePathHandler>()
    /**
     * This is the handle of the native proxy returned by JNILib, and -1 means there is none.
     */
    var proxyref = -1L
    var buildTime = -1
    private var connected_at:Long? = 0

    /**
     * inHandler and outHandler are getters with no backing field, so reading them before their
     * declaration works. Each read builds a new object, so each queue keeps the instance made
     * here.
     */
    init {
        inBuf.setOnDataAdded(inHandler)
        outBuf.setOnDataAdded(outHandler)
    }

    /**
     * It unwraps inbound frames in preProcess, decodes and dispatches them in processSingle, and
     * retries frames nobody took in processMulti.
     */
    private val inHandler: FrameQueue.OnDataAdded
        private get() = object : FrameQueue.OnDataAdded {
            override fun preProcess(data: ByteArray): ByteArray {
                updateLastReceived()
                // Byte 1 of the frame chooses the unwrapping. For example, [x, 0x06, ...] goes to
                // JNILib.processFrame with proxyref, 0x01 and 0x02 only go through stripData, and
                // any other type passes unchanged. Frames of two bytes or fewer become empty.
                if (data.size > 2) {
                    if (data[1] == 0x01.toByte()) {
                        return Message.stripData(data, 0, false)
                    } else if (data[1] == 0x02.toByte()) {
                        return Message.stripData(data, 0, true)
                    } else if (data[1] == 0x05.toByte()) {
                        if (needsHandshake) {
                            // handshake frames pass through unprocessed
                            if (data[0] == 0xF8.toByte()) return data
                            // wait until the handshake has finished; after a failed one (or with none
                            // under way) nothing can unwrap the frame, so it is dropped
                            while (needsHandshake && isConnecting) {

                            }
                            if (needsHandshake) return ByteArray(0)
                        }
                        // The handshake is over at this point, so the old proxy can unwrap the
                        // frame.
                        return JNILib.oldProcessFrame(data, proxyref)
                    } else if (data[1] == 0x06.toByte()) {
                        return JNILib.processFrame(data, proxyref)
                    }
                    return data
                }
                return ByteArray(0)
            }

            override fun processSingle(data: ByteArray): Boolean {
                // An empty frame, such as one dropped by preProcess, counts as handled so that
                // processMulti removes it.
                if(data.size == 0) return true;
                val m = Message(data)
                var handled = false
                val hasFrameId = m.getRequestId() != -1
                // A message without SYS_TYPE counts as a request, so only an explicit TYPE_REPLY
                // can match a reply handler.
                val isReply =  m.get(Nova.SYS_TYPE, Nova.TYPE_REQUEST) == Nova.TYPE_REPLY
                if (isReply && hasFrameId && handlers.size > 0 && m.getRequestId() != -1) {

                    // Iterating over a copy lets the loop remove from the Vector without a
                    // ConcurrentModificationException. Every handler whose request id matches gets
                    // the message and is then removed.
                    val matches = ArrayList(handlers)
                    for (h in matches) {
                            if (h.message.getRequestId() == m.getRequestId()) {
                                handled = true
                                h.handle(m)
                                h.setRemove()
                                handlers.remove(h)

                            }
                    }


                }
                if (pathHandlers.size > 0) {
                    // A copy again: a handler may remove itself (a poller that stops on a dead
                    // object).
                    for (mh in ArrayList(pathHandlers)) {
                        // Strict path handlers skip a message a reply handler already took, while
                        // non-strict ones still see it. Because mh.handle is called before the OR,
                        // it runs even when handled is already true.
                        if (!handled || !mh.isStrict()) {
                            handled = mh.handle(m) || handled
                        }
                    }
                    if (!handled) {
                        // When a path handler is registered but none took the message, only
                        // command CMD_NOTIFY and non-reply messages count as processed and are
                        // dropped. An unhandled reply returns false and stays queued for another
                        // try until its ttl runs out. With no path handlers, the plain handled
                        // flag is returned instead.
                        return m.getCmd() == Nova.CMD_NOTIFY || !isReply

                    }
                }
                return handled
            }

            // The loop is bounded by the queue size at entry. Each attempt costs the peeked
            // container one ttl, and the container is removed once it is handled or its ttl drops
            // below 1, so a frame with ttl 1 that nobody handles is tried once and then removed.
            override fun processMulti(inBuf: FrameQueue) {
                var itc = inBuf.size
                while (itc > 0 && !inBuf.isEmpty()) {
                    val t = inBuf.peekContainer()
                    var handled = false
                    if (t != null) {
                        if (t.ttl > 0) {
                            handled = this.processSingle(t.obj)
                            t.ttl -= 1
                        }
                        if (handled || t.ttl < 1) {
                            inBuf.remove(t)
                        }
                    }
                    itc--
                }
            }

            override fun postProcess(data: ByteArray): ByteArray {
                return data
            }

        }

    /**
     * Only postProcess does any work here, and preProcess returns its input unchanged, which
     * sendMultiple relies on.
     */
    private val outHandler: FrameQueue.OnDataAdded
        private get() = object : FrameQueue.OnDataAdded {
            override fun preProcess(data: ByteArray): ByteArray {
                return data
            }

            override fun processSingle(data: ByteArray): Boolean  {
                return false
            }

            override fun processMulti(inBuf: FrameQueue)  {
            }

            // While the handshake runs, and for frames of type 1 or 2, the bytes go out as they
            // are. After the handshake, proto 5 uses oldHandle and proto 6 uses handle, and any
            // other proto, or a frame of two bytes or fewer, becomes an empty array.
            override fun postProcess(data: ByteArray): ByteArray? {
                if (data.size > 2) {
                    if (needsHandshake || data[1] == 2.toByte() || data[1] == 1.toByte()) return data else if (proto == 5) {
                        return JNILib.oldHandle(data, proxyref)
                    } else if (proto == 6) {
                        return JNILib.handle(data, proxyref)
                    }
                }
                return ByteArray(0)
            }
        }

    /**
     * Receive binary(raw) data from socket
     * @return raw data
     */
    val data: ByteArray?
        get() = getData(3000)

    /**
     * This is called for every inbound frame before unwrapping, including short ones that are then
     * dropped.
     */
    internal fun updateLastReceived() {
        last_received = System.currentTimeMillis()
    }

    protected val address: String
        protected get() {
            var host = loginInfo.get(NovaInfo.HOST, "")
            host = host.split((":").toRegex()).toTypedArray()[0]
            return host
        }

    private fun updateLastSent() {
        last_sent = System.currentTimeMillis()
        checkTimeout()
    }

    /**
     * For example, with a receive at 1000 and a send at 7000, 1000 + 5000 < 7000 holds. A thread
     * then sleeps TIMEOUT and checks again, and if no frame arrived in between, it calls
     * notifier.disconnect. This relies on setup having set the notifier.
     */
    private fun checkTimeout() {
        if (last_sent == 0L || last_received == 0L) return
        if (timeout_enabled && last_received + TIMEOUT < last_sent) {
            Thread(Runnable {
                try {
                    Thread.sleep(TIMEOUT)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
                if (last_received + TIMEOUT < last_sent) {
                    notifier!!.disconnect("Conenction timed out")
                }
            }).start()
        }
    }

    /**
     * loginInfo is merged rather than replaced. Message.secure is shared by every Message, and
     * doLogin and prepareLogin change it again later.
     */
    protected fun setup(loginInfo: Message, notifier: MtNotifier) {
        this.notifier = notifier
        this.loginInfo.merge(loginInfo)
        Message.secure = 1
    }

    /**
     * onLogin swaps this for the romon sub-message, so the next hop reads its HOST and credentials
     * from there.
     */
    private var loginInfo: Message = Message()
    /**
     * This is filled from the identity reply in onLogin and read and written through getLoginData
     * and updateLoginData.
     */
    private val loginData = Message()
    @Volatile
    private var connecting = false
    internal fun processLoginData(received: Message) {
        // The !! throws if the reply has no integer USER_POLICY.
        this.permissions = received.findField(NovaUserman.USER_POLICY).int!!
    }

    /**
     * Send message and wait for the reply, at most 3 seconds
     * @param m message
     * @return the reply, or an empty message when none came in time
     */
    fun sendMessage(m: Message):Message {
        // The one-element array holds the reply written by the callback on the receive side, and
        // it is polled every 20 ms until 3000 ms have passed. A reply that arrives later still
        // reaches the callback but is not returned.
        val rsp = arrayOfNulls<Message>(1)
        val end: Long = System.currentTimeMillis() + 3000
        // When no reply is expected, the message is sent without a handler and an empty Message
        // comes back at once.
        if(!m.replyExp()) {
            sendMessage(m, null)
            return Message()
        }
        sendMessage(m) { reply ->
            rsp[0] = reply
        }

        while (rsp[0] == null && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }

        return rsp[0] ?: Message()
    }

    /**
     * Only this overload rewrites the destination for a proto 1 relay. For example, path [13, 4]
     * with relayId 7 becomes [2, 7, 13, 4].
     */
    fun sendMessage(h: MessageHandler) {
        var m = h.message
        if (m.replyExp()) handlers.add(h)
        if (relayId != -1 && proto == 1) {
            var path = m.get(Nova.SYS_TO, intArrayOf())
            val newPath = IntArray(path.size + 2)
            newPath[0] = 0x02
            newPath[1] = relayId
            System.arraycopy(path, 0, newPath, 2, path.size)
            m.setPath(newPath)
        }
        // Every message sent through the sendMessage overloads carries this trace tag.
        m.addField(Nova.SYS_TRACE, arrayOf(TRACE_TAG))
        var out = m.buildMessage()
        sendCmd(out)
        updateLastSent()
    }

    /**
     * Send asynchronous message
     * @param msg message
     * @param onReceived called when reply is received
     */
    fun sendMessage(msg: Message, onReceived: MessageHandler.OnMessageReceived?) {
        // With a null callback, or when no reply is expected, no handler is registered and any
        // reply goes only to path handlers.
        if (onReceived != null && msg.replyExp()) {
            val h = MessageHandler(msg, onReceived)
            handlers.add(h)
        }

        msg.addField(Nova.SYS_TRACE, arrayOf(TRACE_TAG))
        val message = msg.buildMessage()
        sendCmd(message)
        updateLastSent()
    }

    /**
     * Send asynchronous message
     * @param msg message
     * @param onReceived called when reply is received
     */
    fun sendMessage(msg: Message, onReceived: (Message) -> Unit) {
        if (msg.replyExp()) {
            val h = MessageHandler(msg) { m -> onReceived(m) }
            handlers.add(h)
        }
        msg.addField(Nova.SYS_TRACE, arrayOf(TRACE_TAG))

        val message = msg.buildMessage()
        sendCmd(message)
        updateLastSent()
    }

    /**
     * Send binary(raw) data to socket
     * @param command raw data
     */
    internal fun sendCmd(command: ByteArray) {
        if (command.size == 6) {
            Log.wtf("con", "sendCmd: " + command.size)
        }

        // Adding the frame here runs outHandler.postProcess, which wraps it for the current proto.
        outBuf.addB(command)
    }

    /**
     * Receive binary(raw) data from socket
     * @param ms timeout ms
     * @return raw data
     */
    fun getData(ms: Int): ByteArray? {
        // An interrupt gives an empty array; what a timeout gives is up to pollB.
        try {
            return inBuf.pollB(ms.toLong(), TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            return ByteArray(0)
        }

    }

    /**
     * Add path handler
     * @param mh handler
     */
    fun addPathHandler(mh: MessagePathHandler) {
        // The relay id is stamped from the current proto before the handler is stored. At most one
        // existing handler, the first whose pathMatches() is true, is dropped to make room.
        mh.setRelayId(getRelayId())
        for (mv in ArrayList(pathHandlers)) {
            if (mv.pathMatches()) {
                pathHandlers.remove(mv)
                break
            }
        }
        pathHandlers.add(mh)
    }

    /**
     * Remove path handler
     * @param mh handler
     */
    fun removePathHandler(mh: MessagePathHandler) {
        pathHandlers.remove(mh)
    }

    fun prepareLogin() {
        // Only proto 5 runs a handshake here; for any other proto this just marks a connection
        // attempt and resets Message.secure to 1.
        isConnecting = true
        Message.secure = 1
        if (proto == 5) {
            if (!secureInit()) {
                // the handshake is over, so type-5 frames held in inHandler are dropped
                isConnecting = false
                Message()
                        .addField(Nova.SYS_ERRSTR,
                                "Failed to establish secure connection")
                // needsHandshake stays true here, so outHandler keeps sending frames unwrapped.
                return
            }
            // Message.secure is set to the proto value, which is 5 in this branch.
            Message.secure = proto
            needsHandshake = false
        }
    }

    /**
     * A new old-style proxy is seeded with a random int and its login frame is sent. Up to five
     * received frames, each read waiting up to 3000 ms, are checked for one exactly 250 bytes
     * long, which is fed to oldDoHandshaking. The result comes from oldIsConnected being nonzero.
     */
    private fun secureInit(): Boolean {
        proxyref = JNILib.oldInit(Random().nextInt())
        val command = JNILib.oldJniLogin(proxyref)!!
        sendCmd(command)
        var data = this.data
        var connected = false
        for (i in 0..4) {
            if (data != null && data.size == 250) {
                JNILib.oldDoHandshaking(data, proxyref)
                break
            }
            data = this.data
        }
        if (JNILib.oldIsConnected(proxyref) != 0) connected = true
        return connected
    }

    /**
     * The subclass disconnect runs first, then every piece of session state is reset so that the
     * next connect starts with proto -1 and a pending handshake. Callbacks for replies still
     * pending never fire.
     */
    open fun close() {
        Log.i("Connection","Connection closed")
        disconnect()
        needsHandshake = true
        isConnecting = false
        proto = -1
        last_sent = 0
        last_received = 0
        handlers.clear()
        pathHandlers.clear()
        proxyref = -1L
        romonMode = false
        relayId = -1
        inBuf.clear()
        outBuf.clear()
    }

    abstract fun disconnect()

    /**
     * Handlers expecting a reply are registered, and only those update last_sent. Messages are
     * built with buildMessageAlt(false, true), joined together and queued as one raw chunk, with
     * no trace tag and no relay path rewrite.
     */
    fun sendMultiple(handlers: ArrayList<MessageHandler>) {
        var sdata = ByteArray(0)
        for (h in handlers) {
            val m = h.message
            if (m.replyExp()) {
                this.handlers.add(h)
                updateLastSent()
            }

            val token = outBuf.onDataAdded.preProcess(m.buildMessageAlt(false, true))
            sdata = MtUtils.merge(sdata, token)
        }
        outBuf.addRaw(sdata)
    }

    fun clearPathHandlers() {
        // Paths are collected before clearing so that each removed handler's path is sent command
        // CMD_UNSUBSCRIBE without a reply handler.
        val paths = ArrayList<IntArray>()
        for (i in ArrayList(pathHandlers)) {
            paths.add(i.path)
        }
        pathHandlers.clear()
        for (i in paths) {
            sendMessage(Message(false,
                    Nova.CMD_UNSUBSCRIBE, i), null)
        }
    }

    /**
     * proto is compared as a byte. With 6 or 5 the id goes into the native proxy, with 1 it is
     * kept in relayId, and with -1 it is ignored.
     */
    fun setRelayId(id: Int) {
        val proto = this.proto.toByte()
        if (proto == 0x06.toByte()) {
            JNILib.setRelayID(id, proxyref)
        } else if (proto == 0x05.toByte()) {
            JNILib.oldSetRelayID(id, proxyref)
        } else if (proto == 0x01.toByte()) {
            this.relayId = id
        }

    }

    /**
     * With proto 5 or 6 the id is read back from the native proxy; otherwise the local field is
     * returned, which is -1 after close.
     */
    fun getRelayId(): Int {
        val proto = this.proto.toByte()
        if (proto == 0x06.toByte()) {
            return JNILib.getRelayID(proxyref)
        } else if (proto == 0x05.toByte()) {
            return JNILib.oldGetRelayID(proxyref)
        }
        return this.relayId

    }

    abstract fun setupConnection(context: Context, addr: String, port: Int): Boolean
    abstract fun getBytesSent(): Long
    abstract fun getBytesReceived(): Long

    private fun loadJgms() {
    }

    interface OnTransfer {

        fun onCompleted()

        fun setTotalBytes(bytes: Int)

        fun setProgress(progress: Int)

        fun isInterrupted(): Boolean

        fun started()
    }


    /**
     * isSuccess holds only when the event is supported, credentials is true and the error is
     * empty. onKEX treats unsupported separately from other failures.
     */
    private class ILoginEvent {
        var unsupported = false
        var error = ""
        var credentials = true

        val isSuccess: Boolean
            get() = !unsupported && credentials && error.length == 0


        // build() hands on the event set up so far and starts a new one for the next login
        object Builder {
            /**
             * Builder is a singleton object, so evt is shared by all connections until build()
             * swaps it out.
             */
            var evt = ILoginEvent()

            fun setUnsupported(): ILoginEvent.Builder {
                evt.unsupported = true
                return this
            }

            fun setError(err: String): ILoginEvent.Builder {
                evt.error = err
                return this
            }

            fun build(): ILoginEvent {
                return evt.also { evt = ILoginEvent() }
            }
        }
    }

    /**
     * Start new connection
     * @param context context if required
     * @return false if the address is invalid or the context is missing
     */
    fun connect(context: Context?): Boolean {
        // connecting is set before the address is checked. A failure in setupConnection is
        // reported through onConnected, so true means only that an attempt was made.
        connecting = true
        val addr = loginInfo.get(NovaInfo.HOST, "")

        val addrMatcher = parseAddress(addr)
        if (!addrMatcher.first) {
            showError("invalid address - $addr")
            return false
        }
        notifier?.setStatus("Connecting to $addr...")
        // Without a context, an error is reported and false is returned before setupConnection is
        // called.
        if (context != null) {
            onConnected(setupConnection(context, addrMatcher.second, addrMatcher.third))
        } else {
            showError("Failed to create socket. Missing context.")
            return false
        }
        return true
    }

    private var connectToNextOne = false
    private var connectingToRomon = false
    private var romonMode = false
    fun connectToRomon(): Boolean {
        val addr = loginInfo.get(NovaInfo.HOST, "")

        val addrMatcher = parseAddress(addr)
        if (!addrMatcher.first) {
            showError("invalid address - $addr")
            return false
        }
        val addr2 = addrMatcher.second
        // The romon target must be a MAC address, which MtUtils.isMac checks.
        if (!MtUtils.isMac(addr2)) {
            showError("bad RoMON address: $addr2")
            disconnect()
            return false
        }

        val name = loginInfo.get(NovaUserman.USER_NAME, "")
        val pass = loginInfo.get(NovaUserman.USER_PASSWORD, "")

        // Command CMD_ROMON_CONNECT on mproxyPath carries the target MAC and credentials; the reply's std
        // id becomes the relay id.
        var r = Message(true, NovaMproxy.CMD_ROMON_CONNECT, mproxyPath)
        r.insert(NovaMproxy.MACADDR, MtUtils.addressToBytes(addr2))
        r.insert(NovaMproxy.SECURE, true)
        r.insert(NovaMproxy.USERNAME, name)
        r.insert(NovaMproxy.PASSWORD, pass)

        sendMessage(r) { rep -> onRomonConnectReply(rep) }
        return true
    }

    /**
     * On an error, ERROR_NOTALLOWED is reported as bad credentials and anything else as a start
     * failure, and both disconnect. Otherwise the reply's std id becomes the relay id. SECURE in
     * the reply leads straight to CMD_GETINFO and onLogin, and without it the challenge login
     * runs.
     */
    fun onRomonConnectReply(m: Message) {
        showError("set relay ...")
        if (m.hasErrors()) {
            if (m.getErrorNo() == Nova.ERROR_NOTALLOWED) {
                showError("wrong username or password")
            } else {
                showError("could not start comon connection")
            }
            disconnect()
            return
        }
        val localid = m.getStdId()
        setRelayId(localid)
        showError("set relay $localid")
        if (m.get(NovaMproxy.SECURE, false))
            sendMessage(Message(true, NovaUserman.CMD_GETINFO, userPath), {donext ->
                onLogin(donext)
            })
        else
            sendMessage(Message(true, NovaUserman.CMD_GENCHAL, userPath), {m ->
                onChallengeReply(m)
            })
        return;
    }

    fun onRomonConnect() {
        // A new thread is used so the spin on connecting does not block the caller while doLogin
        // is still finishing.
        Thread {
            // wait until the current connection attempt has finished
            while (connecting) {
            }
            connectToRomon()
        }.start();
    }

    /**
     * On success the login starts on its own thread; on failure the host is reported and the
     * subclass disconnects.
     */
    private fun onConnected(status: Boolean) {
        if (!status) {
            showError("Could not connect to " + loginInfo.get(NovaInfo.HOST, "?"))
            disconnect()
        } else {
            login()
        }
    }

    private fun login() {
        // doLogin blocks on getData reads and on up to 200 sleeps of 50 ms, so it runs on its own
        // thread.
        Thread {
            doLogin()
        }.start()
    }

    private fun doLogin() {
        // Message.secure is set to 6 even before the key exchange, while needsHandshake still
        // keeps outbound frames unwrapped.
        connected_at = System.currentTimeMillis()
        isConnecting = true
        Message.secure = 6
        loginTimer = null
        // In romonMode the key exchange is skipped. Otherwise the username gets "+r" while a romon
        // connection is pending, for example "admin" becomes "admin+r".
        if (!romonMode) {
            var name = loginInfo.get(NovaUserman.USER_NAME, "")
            val pass = loginInfo.get(NovaUserman.USER_PASSWORD, "")
                oldProxy = false
                proto = 6
                if (connectingToRomon)
                    name += "+r"
                startKeyExchange(name, pass)
        }
        // Clearing connecting here releases the wait in onRomonConnect. After the fallback to the
        // old proxy the challenge login (cmd 4, cmd 1) leads to onLogin instead of cmd 7, and after
        // a failed key exchange (which disconnected) no cmd 7 goes out.
        connecting = false
        if (!oldProxy && isConnected) sendMessage(Message(true, NovaUserman.CMD_GETINFO, userPath), { m -> onLogin(m) })
    }

    private var loginTimer: Timer? = null
    /**
     * The reply is merged into loginInfo and boardname is taken from it. While a romon connection
     * is pending, the flow branches to CMD_HASROMON; otherwise the romon sub-message, descriptor
     * loading or the identity fetch decides what comes next.
     */
    private fun onLogin(m: Message) {
        if (m.hasErrors()) {
            showError("wrong username or password")
            disconnect()
            return
        }
        loginInfo.merge(m)
        boardname = m.get(NovaUserman.USER_BOARDNAME, boardname)
        if (connectingToRomon) {
            sendMessage(Message(true, NovaRomon.CMD_HASROMON, romonCfgPath), { m -> onRomonReply(m) })
            return
        } else {
            val ver = m.get(NovaUserman.WINBOX_REQVER, "")
            if (ver.length == 0) {
            }
        }
        if(loginInfo.has(NovaInfo.JGMS)) {
            Log.w("JGJGJGJG", "HAS JGMS")
            this.start()
        }
        val romon = loginInfo.get(NovaInfo.ROMON, Message())
        // A ROMON sub-message with a HOST becomes the new loginInfo and keeps the earlier
        // LOAD_JGMS value unless it sets its own, and a second connection attempt starts on a new
        // thread.
        if(!romon.findField(NovaInfo.HOST).isEmpty()){
            var loadJgms = loginInfo.get(NovaInfo.LOAD_JGMS, true)
            this.loginInfo = romon;
            if(!this.loginInfo.has(NovaInfo.LOAD_JGMS))
                this.loginInfo.addField(NovaInfo.LOAD_JGMS, loadJgms)
            onRomonConnect()
        } else {
            // LOAD_JGMS defaults to true, so without that field descriptor loading is chosen.
            if (loginInfo.get(NovaInfo.LOAD_JGMS, true)) {
                notifier?.setStatus("Downloading descriptors...")
                loadJgms()
            } else {
                // Without descriptor loading, the identity is fetched first, and onConnected and
                // the "Connected" status fire only after its reply.
                sendMessage(Message(true, Nova.CMD_GET, intArrayOf(24, NovaSystem.syst.ID_IDENT))) { rsp2 ->
                    loginData.merge(rsp2)
                    if(notifier != null)
                    notifier!!.onConnected(this)
                    if(notifier != null)
                    notifier!!.setStatus("Connected")
                }
            }
        }
    }

    private fun onRomonReply(m: Message) {
        val errno = m.getErrorNo()

        if (m.hasErrors()) {
            // Here ERROR_NOTALLOWED triggers a retry with CMD_GET on the same path
            // instead of a credentials error.
            if (errno == Nova.ERROR_NOTALLOWED) {
                sendMessage(Message(true, Nova.CMD_GET, romonCfgPath), { e-> onOldRomonReply(e) })
                return
            } else if (errno == Nova.ERROR_FAILED) {
                // ERROR_FAILED means the feature is switched off, and any other error means it is
                // not supported; both branches disconnect.
                showError("RoMON is not enabled on the router")
            } else {
                showError("router does not support RoMON")
            }
            disconnect()
        } else {
            romonConnected()
        }
    }

    private fun romonConnected() {
        // romonMode makes a later doLogin skip the key exchange.
        romonMode = true
        connectingToRomon = false
        if (connectToNextOne) {
            connectToNextOne = false
            connect(null)
        }
    }

    /**
     * This clears the status line and logs the login field ids.
     */
    private fun start() {
        notifier?.setStatus("")
        loginInfo.printFieldIds("LOGINOK");
    }

    fun getLoginData(nv: Nova.string_id, fallback: String): String {
        return loginData.get(nv, fallback)
    }

    fun updateLoginData(nv: Nova.string_id, value: String) {
        loginData.addField(nv, value)
    }

    private fun startKeyExchange(username: String, password: String) {
        // A new proxy is created and its first key-exchange frame is sent, and then one reply is
        // read, waiting up to 3000 ms. No reply or an empty one marks the exchange as unsupported,
        // which makes onKEX fall back to proto 5.
        proxyref = JNILib.createProxy()
        val command = JNILib.startKeyExchange(username, password, proxyref)
        sendCmd(command)
        val data = data
        if (data == null || data.size == 0) {
            onKEX(ILoginEvent.Builder.setUnsupported().build())
            return
        }
        sendCmd(data)
        // The proxy state is polled every 50 ms, at most 200 times, which is about 10 s. A good
        // state clears needsHandshake and releases frames waiting in inHandler, and a bad state
        // clears isConnecting so those frames are dropped.
        for (i in 0..199) {
            try {
                if (JNILib.proxyStateGood(proxyref)) {
                    needsHandshake = false
                    break
                } else if (JNILib.proxyStateBad(proxyref)) {
                    isConnecting = false
                    break
                }
                Thread.sleep(50)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

        }
        // Still pending after the loop means the state was bad or the poll ran out, and the
        // resulting error event makes onKEX report bad credentials and disconnect.
        if (needsHandshake) {
            isConnecting = false
            val message = Message()
            message.addField(Nova.SYS_ERRNO, 2)
            message.addField(Nova.SYS_ERRSTR,
                            "Connection failed (" + ErrorCodes.CONNECTION_HANDSHAKE_FAILED + ")")
            onKEX(ILoginEvent.Builder
                    .setError("Connection failed (" + ErrorCodes.CONNECTION_HANDSHAKE_FAILED + ")")
                    .build())
            return
        }
        Message.secure = 6
    }

    /**
     * It returns false only for a failure that is not the unsupported kind. The unsupported case
     * switches to proto 5, runs prepareLogin and then sends CMD_GENCHAL, whose reply drives
     * onChallengeReply.
     */
    private fun onKEX(e: ILoginEvent): Boolean {
        if (!e.isSuccess) {
            Log.e("Connection", "KEX failed")
            if (!e.unsupported) {
                showError("Wrong username or password")
                disconnect()
                return false
            }
            // fall back to the old secure proxy
            proto = 5
            oldProxy = true
            startSecureProxy()
            sendMessage(Message(true, NovaUserman.CMD_GENCHAL, userPath), { m-> onChallengeReply(m) })
        }
        return true
    }

    private fun onChallengeReply(m: Message) {
        // A missing challenge defaults to an empty array, which is handled the same way as an
        // error reply.
        val challenge = m.get(NovaUserman.USER_CHALLENGE, ByteArray(0))
        if (!m.hasErrors() && challenge.size != 0) {
            val reply = Message.login_message(challenge,
                    loginInfo.get(NovaUserman.USER_NAME, ""),
                    loginInfo.get(NovaUserman.USER_PASSWORD, ""))
            // While a romon connection is pending, the login reply carries USER_CONN_TYPE 0x0a.
            if (connectingToRomon)
                reply.insert(NovaUserman.USER_CONN_TYPE, 0x0a)
            sendMessage(reply, { m-> onLogin(m) })
        } else {
            showError("could not start authentication")
            disconnect()
            return
        }
    }

    private fun startSecureProxy() {
        prepareLogin()
    }

    fun showError(err: String) {
        Log.e("Conenction", err)
        if (notifier != null) {
            notifier!!.showError(err)
        }
    }

    /**
     * It returns whether the address is valid, the host and the port. A MAC gives (true, addr, 0),
     * and a blank string gives false. A name that isSn accepts gets DNS_DOMAIN appended. For
     * example, "Router.lan:8729" gives ("router.lan", 8729), and "router.lan" keeps
     * TCP_PROXY_PORT.
     */
    fun parseAddress(addr: String) : Triple<Boolean, String, Int> {
        var address = addr
        var port = TCP_PROXY_PORT
        if (MtUtils.isMac(addr)) {
            return Triple(true, addr, 0)
        }
        if (!addr.isBlank()) {
            Log.i("Connecting", "Secure mode, TCP")
        } else {
            return Triple(false, addr, 0)
        }

        if (MtUtils.isSn(address)) {
            address = address + "." + DNS_DOMAIN
        }
        address = address.lowercase(Locale.getDefault())
        // The IPv6 check ignores brackets, anything after "]" and a zone after "%". For example,
        // "[fe80::1]:9000" gives "fe80::1" with port 9000, and a bare "fe80::1" keeps the default
        // port.
        if (MtUtils.isIPv6(
                address.replace("[", "").replace("\\].*".toRegex(), "").replace("%.*".toRegex(), "")
            )
        ) {
            val addrs = address.split("\\]:".toRegex()).toTypedArray()
            if (addrs.size > 1 && MtUtils.isNumeric(addrs[1])) {
                address = addrs[0].replace("[", "").replace("]", "")
                port = Integer.valueOf(addrs[1])
            }
        } else {
            val addrs = address.split((":").toRegex()).toTypedArray()
            // A port is taken only when the part after the colon is numeric; otherwise the whole
            // string is kept as the host with the default port.
            if (addrs.size > 1 && MtUtils.isNumeric(addrs[1])) {
                address = addrs[0]
                port = Integer.valueOf(addrs[1])
            }
        }
        return Triple(true, address, port)
    }


    private fun onOldRomonReply(m: Message) {
        val errno = m.getErrorNo()

        if (m.hasErrors()) {
            showError("router does not support RoMON")
            disconnect()
        } else {
            // CFG_ENABLED defaults to false, so a reply without it counts as not enabled.
            if (!m.get(NovaRomon.CFG_ENABLED, false)) {
                showError("RoMON is not enabled on the router")
                disconnect()
            } else {

                romonConnected()
            }
        }
    }

    fun getBuildTime(onSuccess: ()->Unit){
        // Reply errors are ignored and onSuccess is not called.
        sendMessage(Message(true, Nova.CMD_GETALL, pkgPath)) {m->
            if(m.hasErrors()) return@sendMessage
            var newBt = 0;
            // prefer the routeros package build, otherwise take the newest one
            for (sub in m.stdObjects) {
                val bt = sub.get(NovaPacman.BUILD, 0);
                val n = sub.get(NovaPacman.NAME, "unknown");
                if(n.contains("routeros")){
                    newBt = bt;
                    break
                } else {
                    if(bt > newBt) bt.also { newBt = it }
                }
            }
            // The result is stored and onSuccess called only when a positive build was found.
            if(newBt > 0){
                buildTime = newBt
                onSuccess()
            }
        }
    }

    fun onTimeout() {
        if (notifier != null) {
            notifier!!.onTimeout()
        }
    }



    /**
     * Callbacks for status text, errors, a finished login and disconnects; checkTimeout calls
     * disconnect(reason).
     */
    interface MtNotifier {
        fun showError(msg: String)
        fun onConnected(connection: Connection)
        fun disconnect(reason: String)
        fun disconnect(reasonid: Int)
        fun onTimeout()
        fun setStatus(msg: String)
        fun setDevStatus(msg: String)
        fun onNewConfig(newConf: Message)
    }

    companion object {
        val userPath = intArrayOf(13, 4)
        val romonCfgPath = intArrayOf(0x7f, 0x02)
        val mproxyPath = intArrayOf(2)
        val pkgPath = intArrayOf(24, NovaSystem.syst.ID_PACKAGES);
        val upgradePath = intArrayOf(24, NovaSystem.syst.ID_UPGRADE);
        const val TCP_PROXY_PORT = 8291
        val DNS_DOMAIN = "sn.mynetname.net"
        /**
         * This is in milliseconds and is both the allowed silence after a send and the sleep
         * before the timeout is checked again.
         */
        private const val TIMEOUT = 5000L
        val TRACE_TAG = "mikrotik-home-app-1.0.9(android)"

        /**
         * Create connection object
         * @param loginInfo login data
         * @param notifier connection notifier
         * @return connection
         */
        fun create(loginInfo: Message, notifier: MtNotifier): Connection {
            // A HOST that MtUtils.isMac accepts gets a MacConnection, and any other HOST gets a
            // TcpConnection.
            return if (MtUtils.isMac(loginInfo.get(NovaInfo.HOST, ""))) MacConnection(loginInfo, notifier)
            else TcpConnection(loginInfo, notifier)
        }
        internal val CHUNK_SIZE = 16384 - 1;
    }
}
