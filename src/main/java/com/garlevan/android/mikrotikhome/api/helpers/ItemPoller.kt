/*
 * Polls one object over a Connection on a repeating Timer and can also subscribe to push notices
 * for the same path. setup builds the poll message, and start then chains one-shot timer tasks.
 * Each task waits for the previous reply, sends the poll, may arm a timeout, and schedules the
 * next task after fullDelay. Replies become the last message and go to the listener. Notices
 * either merge into that message or stop polling when the object is reported dead.
 */
package com.garlevan.android.mikrotikhome.api.helpers

import android.util.Log
import com.garlevan.android.mikrotikhome.api.connection.Connection
import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.api.message.MessageHandler
import com.garlevan.android.mikrotikhome.api.message.MessagePathHandler
import com.garlevan.android.mikrotikhome.api.nova.Nova
import java.util.Timer
import java.util.TimerTask

class ItemPoller constructor(private val connection: Connection?) {

    companion object {
        /**
         * No-op listener used as the default, so the callbacks can be invoked without null checks.
         */
        fun emptyLoadListener(): OnItemLoadListener {
            return object : OnItemLoadListener {
                override fun onLoaded(message: Message) {}
                override fun onStopped(){}
                override fun onObjectChanged(obj: Message) {}
                override fun onObjectRemoved(obj: Message) {}

            }
        }
    }

    private var timer: Timer? = null
    private var timeoutTimer: Timer? = null
    private var timerTask: TimerTask? = null
    private var timeoutTimerTask: TimerTask? = null
    private var running: Boolean = false
    private var refresh: Boolean = false
    var checkTimeout: Boolean = false
    private val timeoutDelay: Long = 5000
    private var msph: MessagePathHandler? = null

    //Default params
    private var message: Message = Message()
    private var onItemLoadListener: OnItemLoadListener = emptyLoadListener()
    private var fullDelay: Long = 1000
    private var cmd: Int = Nova.CMD_GETOBJ
    var stdid: Int = -1
    var subscribe: Boolean = false
    var filter: Int = 5
    var path: IntArray = IntArray(0)

    private var pollMessage: Message? = null
    /**
     * False from sending a poll until its reply is handled. Queued tasks spin on it unless
     * scheduleNow forces it true.
     */
    var ready: Boolean = false

    fun setFullDelay(fullDelay: Long){
        this.fullDelay = fullDelay
    }

    fun getFullDelay() = this.fullDelay

    fun setCmd(cmd: Int){
        this.cmd = cmd
    }

    fun getCmd() = this.cmd


    /**
     * Must run before start, which refuses to begin without a poll message. It reads cmd, path,
     * filter and stdid when called, so later changes take effect only after setup runs again. A
     * stdid of -1 leaves the id unset.
     */
    fun setup(){
        pollMessage = Message(true, cmd, path)
                .addField(Nova.STD_FILTER, filter)
        if(stdid != -1 && pollMessage != null) {
            pollMessage!!.setStdId(stdid)
        }
    }

    private fun scheduleTask(delay: Long){
        timerTask = object: TimerTask(){
            override fun run() {
                // Sleeps in 20 ms steps on the Timer's single thread, so nothing else on this
                // timer runs while a reply is outstanding.
                while(!ready) {
                    Thread.sleep(20)
                }
                pollData()
                if (checkTimeout){
                    // Each poll re-arms the timeout and its reply cancels it. If no reply comes
                    // within 5000 ms, the connection is told it timed out.
                    scheduleTimeout(timeoutDelay)
                }
                if(refresh) {
                    scheduleTask(fullDelay)
                }
            }
        }
        // After stop has cleared the timer, the task is built but never scheduled, which ends the
        // chain.
        if (timer != null) {
            timer?.schedule(timerTask, delay)
        }
    }

    /**
     * At most one timeout is pending: the previous one is cancelled before it is replaced, and a
     * fired task clears its own field.
     */
    private fun scheduleTimeout(delay: Long){
        if(timeoutTimerTask != null){
            timeoutTimerTask?.cancel()
        }
        timeoutTimerTask = object: TimerTask(){
            override fun run(){
                connection?.onTimeout()
                timeoutTimerTask = null
            }
        }
        if(timeoutTimer!= null) {
            timeoutTimer?.schedule(timeoutTimerTask, delay)
        }
    }

    ///Cancels the pending poll and polls again immediately
    fun scheduleNow(){
        timerTask?.cancel()
        // Forcing ready lets the immediate poll go out even while an earlier reply is outstanding.
        // This task arms no timeout for its own poll.
        ready = true
        timerTask = object: TimerTask(){
            override fun run() {
                while(!ready) {
                    Thread.sleep(20)
                }

                pollData()
                if (refresh) {
                    scheduleTask(fullDelay)
                }
            }
        }
        if (timer != null) {
            timer?.schedule(timerTask, 0)
        }
    }

    fun start() {
        if(pollMessage == null) {
            Log.e("ItemPoller", "get msg not set")
            return
        }
        if(running){
            return
        }
        running = true
        ready = true
        // A delay of 100 ms or less means a single poll. With 1000 the chain repeats about once a
        // second; with 50 it polls once.
        refresh = fullDelay > 100
        // New timers are needed on each start because stop cancels them, and a cancelled
        // java.util.Timer cannot schedule again.
        timer = Timer()
        timeoutTimer = Timer()
        //Cancel any previously scheduled task
        timerTask?.cancel()
        scheduleTask(0)
        if(subscribe){
            subscribe()
        }
    }

    fun stop() {
        running = false
        refresh = false
        timerTask?.cancel()
        timerTask = null
        timeoutTimerTask?.cancel()
        timeoutTimerTask = null
        timer?.cancel()
        timeoutTimer?.cancel()
        timer = null
        timeoutTimer = null
        if(subscribe){
            unsubscribe()
        }
        // Called on every stop, including one triggered by a dead notice, where it comes before
        // onObjectRemoved.
        onItemLoadListener.onStopped()
    }

    private fun subscribe(){
        // A repeated subscribe first drops the old handler and sends an unsubscribe.
        if(msph != null){
            unsubscribe()
        }
        msph = MessagePathHandler(path)
        msph?.setOnMessageReceived(MessageHandler.OnMessageReceived{ message ->
            if(message.getCmd() == Nova.CMD_NOTIFY){
                // Without a dead marker, the pushed fields are merged into the last polled
                // message and the listener is handed the notice itself, as the last polled message
                // still holds the values from before the change. Otherwise the object is gone and
                // polling stops.
                if(message.findField(Nova.STD_DEAD).isEmpty()){
                    for (field in message.getFields()) {
                        this.message.addField(field.value)
                    }
                    onItemLoadListener.onObjectChanged(message)
                }else{
                    stop()
                    onItemLoadListener.onObjectRemoved(message)
                }
            }
        })
        // The handler is registered before the subscribe request goes out, so notices for this
        // path already have a receiver.
        connection?.addPathHandler(msph!!)
        val subscribeMessage = Message(true, Nova.CMD_SUBSCRIBE, path)
        connection?.sendMessage(subscribeMessage, null)
    }

    private fun unsubscribe(){
        if(msph != null){
            connection?.removePathHandler(msph!!)
            msph = null
        }
        val uns = Message(false, Nova.CMD_UNSUBSCRIBE, path)
        connection?.sendMessage(uns, null)
    }

    /**
     * Does nothing after stop or before setup. Otherwise it clears ready, and only the reply
     * handler sets it again.
     */
    private fun pollData() {
        if(!running){
            return
        }
        if (pollMessage == null) {
            return
        }
        ready = false
        connection?.sendMessage(pollMessage!!, onPolledData())
    }

    private fun onPolledData(): MessageHandler.OnMessageReceived {
        return MessageHandler.OnMessageReceived { message ->
            timeoutTimerTask?.cancel()
            // A reply that arrives after stop only releases ready and leaves the stored message
            // and the listener untouched.
            if(!running){
                ready = true
                return@OnMessageReceived
            }
            this.message = message
            onItemLoadListener.onLoaded(message)
            ready = true
        }
    }

    /**
     * Returns the empty default Message until the first reply arrives.
     */
    fun getLastMessage() : Message {
        return message
    }

    interface OnItemLoadListener {
        fun onLoaded(message: Message)
        fun onStopped()
        fun onObjectChanged(obj: Message)
        fun onObjectRemoved(obj: Message)

    }

    fun setOnItemLoadListener(oll: OnItemLoadListener) {
        this.onItemLoadListener = oll
    }
}
