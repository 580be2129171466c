/*
 * Keeps a local, ordered copy of the objects at one path on a Connection by sending a paged
 * get-all request, and optionally by applying subscription notifications to that same copy.
 * start() clears state, creates a Timer and schedules a first poll. If the delay is above 100 ms,
 * the timer task reschedules itself every fullDelay. Each response is appended to a buffer and the
 * next page is requested until a response has no get-all id; then the buffer replaces the stored
 * list and the listener is told. The volatile polling flag, shared between timer threads and
 * response callbacks, keeps polls from overlapping.
 */
package com.garlevan.android.mikrotikhome.api.helpers

import android.util.Log
import com.garlevan.android.mikrotikhome.api.connection.Connection
import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.api.message.MessageField
import com.garlevan.android.mikrotikhome.api.message.MessageHandler
import com.garlevan.android.mikrotikhome.api.message.MessagePathHandler
import com.garlevan.android.mikrotikhome.api.nova.Nova
import java.util.LinkedList
import java.util.Timer
import java.util.TimerTask

class ItemListPoller(private val connection: Connection, val path : IntArray, val filter: Int = 5,
                     private var fullDelay: Long = 0L, val subscribe : Boolean = true, val retryOnTimeout: Boolean = false) {

    private var halfDelay: Long = fullDelay/2

    /**
     * True only while periodic rescheduling is active; start() sets it from fullDelay > 100, so a
     * delay of 0 or 100 gives a single poll.
     */
    private var refresh: Boolean = false
    /**
     * Notification handler registered on the connection while subscribed, null otherwise.
     */
    private var msph : MessagePathHandler? = null

    /**
     * Last complete list, also edited in place by notifications.
     */
    private val messages = LinkedList<Message>()
    /**
     * Objects gathered across the pages of the poll in progress.
     */
    private val buffer = LinkedList<Message>()
    /**
     * When non-empty, sent as the STD_QUERY field of each poll.
     */
    private var hardFilters : Array<Message> = emptyArray()
    private var loadListener: OnLoadListener = emptyLoadListener()
    /**
     * Reused request object; its item page and query field are rewritten before each send.
     */
    private val pollMessage = Message(true, Nova.CMD_GETALL, path).addField(Nova.STD_FILTER, filter)
    /**
     * True from sending a poll until its last page arrives, a timeout fires or waitUntilDone's
     * deadline passes.
     */
    @Volatile
    private var polling = false
    private var timerTask: TimerTask? = null
    private var timeoutTask: TimerTask? = null
    /**
     * Consecutive timeouts, reset to 0 by any poll response.
     */
    private var timeouts : Int = 0
    private var running : Boolean = false
    private var timer: Timer? = null

    /**
     * Tasks are one-shot, and periodic polling comes from each run scheduling the next. A run that
     * finds a poll still in flight skips polling but still reschedules. Needs timer set by
     * start().
     */
    private fun scheduleTask(delay : Long) {
        timerTask = object : TimerTask() {
            override fun run() {
                if (!polling) {
                    pollData()
                }

                if (refresh) {
                    scheduleTask(fullDelay)
                }
            }
        }
        timer!!.schedule(timerTask, delay)
    }

    /**
     * Manual poll, honoured only when running and not in periodic mode.
     */
    fun poll() {
        if (running && !refresh) pollData()
    }

    fun start() {
        if (running) return

        clear()

        running = true
        // With fullDelay 5000, polls run at 0, 5000, 10000 ms and so on; with 0, only the poll at
        // 0 runs.
        refresh = fullDelay > 100

        timerTask?.cancel()
        timer = Timer()
        scheduleTask(0)

        if (subscribe) subscribe()
    }

    /**
     * The Timer itself is kept; a response that arrives after this call goes through the
     * not-running branch in onPolledData.
     */
    fun stop() {
        running = false
        refresh = false
        timerTask?.cancel()
        timerTask = null

        buffer.clear()
        messages.clear()

        unsubscribe()
    }

    private fun subscribe() {
        // Only one handler is ever registered; an existing one is removed first.
        if (msph != null)
            unsubscribe()

        msph = MessagePathHandler(path)
        msph!!.setOnMessageReceived { message ->
            if (message.cmd == Nova.CMD_NOTIFY) {
                val policy = message.findField(Nova.SYS_POLICY)
                if (!policy.isEmpty) {
                    policy.int!!
                }

                val stdObjs = message.stdObjects
                val newObjs = LinkedList<Message>()

                for (obj in stdObjs) {
                    // An object without STD_DEAD is new or changed; one with it is deleted.
                    if (obj.findField(Nova.STD_DEAD).isEmpty) {
                        // new or change
                        val next = obj.findField(Nova.STD_NEXTID)
                        val messageId = findMessageKey(obj.stdId)
                        if (messageId == -1) {
                            // Unknown ids are appended at the end and reported together in one
                            // onObjectsAdded call after the loop.
                            messages.add(obj)
                            newObjs.add(obj)
                        } else {
                            val currentNext = messages[messageId].findField(Nova.STD_NEXTID)
                            val fs = obj.fields
                            // Incoming fields are merged into the stored object.
                            for (f in fs) {
                                messages[messageId].addField(f.value)
                            }

                            if (!next.isEmpty) {
                                // A next id of -1 is rewritten to the list size so that the object
                                // goes to the end.
                                if (next.int == -1) {
                                    next.data = messages.size
                                }
                            }
                            // Reorders only when the next id differs from the stored one. Example:
                            // the object at index 2 now names the object at index 5 as next; after
                            // removal that object sits at 4, so the moved object is inserted at 4,
                            // just before it, and the listener gets from=2, to=4. If no object has
                            // the next id, it goes to the end.
                            if (!next.isEmpty && currentNext.int != next.int) {
                                val m = messages.removeAt(messageId)
                                val toIndex = findMessageKey(next.int!!)
                                val to = if (toIndex != -1) {
                                    toIndex
                                } else {
                                    messages.size
                                }
                                messages.add(to, m)
                                loadListener.onObjectMoved(messages, messageId, to)
                            } else {
                                loadListener.onObjectChanged(messages, messages[messageId])
                            }
                        }
                    } else {
                        // Deletions for ids not in the list are ignored.
                        val messageId = findMessageKey(obj.stdId)
                        if (messageId != -1) {
                            val m = messages.removeAt(messageId)
                            loadListener.onObjectRemoved(messages, m)
                        }
                    }
                }

                if (!newObjs.isEmpty()) {
                    loadListener.onObjectsAdded(messages, newObjs)
                }
            }
        }

        // The handler is registered before the subscribe request is sent, so early notifications
        // are routed to it.
        connection.addPathHandler(msph!!)
        connection.sendMessage(Message(true, Nova.CMD_SUBSCRIBE, path), null)
    }

    private fun unsubscribe() {
        if (msph != null) {
            connection.removePathHandler(msph!!)
            msph = null
        }

        // Sent even when no handler was registered.
        connection.sendMessage(Message(false, Nova.CMD_UNSUBSCRIBE, path), null)
    }

    /**
     * Linear search by std id; returns -1 when absent.
     */
    private fun findMessageKey(stdId: Int): Int {
        for ((i, m) in messages.withIndex()) {
            if (m.stdId == stdId) return i
        }

        return -1
    }

    /**
     * Does nothing unless started. Arms the watchdog before sending, and passes a fresh handler
     * for the first page.
     */
    private fun pollData() {
        if (!running) {
            return
        }

        if (hardFilters.isNotEmpty()) {
            pollMessage.addField(MessageField(Nova.STD_QUERY, hardFilters))
        } else {
            pollMessage.removeField(Nova.STD_QUERY)
        }

        polling = true
        scheduleTimeout()
        connection.sendMessage(pollMessage, onPolledData())
    }

    private fun scheduleTimeout() {
        // The watchdog exists only when retryOnTimeout is set.
        if (!retryOnTimeout) {
            return
        }

        if (timeoutTask != null)
            timeoutTask!!.cancel()
        // Replaces any previous watchdog. With fullDelay 5000 it fires after 10000 ms without a
        // response. The first three timeouts restart the poll; the fourth stops the poller.
        timeoutTask = object : TimerTask() {
            override fun run() {
                timeouts++

                if (timeouts > 3) {
                    Log.e("ItemListPoller", "Timed out: ${path.joinToString(",")}")
                    stop()
                    return
                }

                Log.w("ItemListPoller", "Timed out: ${path.joinToString(",")} ($timeouts)")
                // Clearing polling lets the task scheduled next run pollData instead of skipping
                // it.
                polling = false
                if (running) {
                    scheduleTask(0)
                }
            }
        }

        timer?.schedule(timeoutTask!!, 2*fullDelay)
    }

    private fun onPolledData(): MessageHandler.OnMessageReceived {
        return MessageHandler.OnMessageReceived { message ->
            timeoutTask?.cancel()
            timeouts = 0
            // A response after stop() discards any partial pages and resets the page, so a later
            // start() begins cleanly.
            if (!running) {
                messages.clear()
                buffer.clear()
                pollMessage.itemPage(0)
                polling = false
                return@OnMessageReceived
            }

            // A present STD_GETALLID means more pages follow; its value is the page to request
            // next.
            val field = message.findField(Nova.STD_GETALLID)
            pollMessage.itemPage(field.int!!)
            polling = true

            val stdObjs = message.stdObjects
            buffer.addAll(stdObjs)

            //not the last page
            if (!field.isEmpty) {
                // The listener gets a copy, so later pages do not change what it holds.
                val bufferCopy = buffer.clone() as LinkedList<Message>
                loadListener.onPageLoaded(bufferCopy, message.stdObjects)
                pollMessage.itemPage(field.int!!)
                connection.sendMessage(pollMessage, onPolledData())
                // The watchdog is re-armed for every page.
                scheduleTimeout()
            } else {
                // The page is reset so the next poll starts from the first page. The finished
                // buffer replaces the stored list wholesale, and the listener receives a copy.
                pollMessage.itemPage(0)
                messages.clear()
                messages.addAll(buffer)
                buffer.clear()
                polling = false
                val clonedMesg = messages.clone() as LinkedList<Message>
                loadListener.onAllLoaded(clonedMesg)
            }
        }

    }

    fun setOnLoadListener(oll: OnLoadListener) {
        loadListener = oll
    }

    /**
     * Blocks the calling thread until the current poll ends or, once timeout ms pass, the
     * scheduled task clears polling. Without a timer, only the poll's end releases it.
     */
    fun waitUntilDone(timeout : Long) {
        timer?.schedule(object : TimerTask() {
            override fun run() {
                polling = false
            }
        }, timeout)

        while (polling) {}
    }

    fun clear() {
        messages.clear()
        buffer.clear()
    }

    /**
     * Returns the live list, which notifications and finished polls keep changing.
     */
    fun getLastMessages() : LinkedList<Message> {
        return messages
    }

    /**
     * Every method has an empty default, so implementers override only the events they need.
     */
    interface OnLoadListener {
        fun onAllLoaded(stdObjs : LinkedList<Message>) {}
        fun onObjectChanged(stdObjs : LinkedList<Message>, obj : Message) {}
        fun onObjectMoved(stdObjs : LinkedList<Message>, from : Int, to : Int) {}
        fun onObjectRemoved(stdObjs : LinkedList<Message>, obj : Message) {}
        fun onObjectsAdded(stdObjs : LinkedList<Message>, addedObjs : LinkedList<Message>) {}
        fun onPageLoaded(bufferObjs : LinkedList<Message>, newObjs : Array<Message>) {}
    }

    companion object {
        /**
         * Default listener used until setOnLoadListener is called; each override just calls the
         * empty default.
         */
        fun emptyLoadListener() : OnLoadListener {
            return object : OnLoadListener {
                override fun onPageLoaded(bufferObjs: LinkedList<Message>, newObjs: Array<Message>) {
                    super.onPageLoaded(bufferObjs, newObjs)
                }

                override fun onAllLoaded(stdObjs: LinkedList<Message>) {
                    super.onAllLoaded(stdObjs)
                }

                override fun onObjectsAdded(stdObjs: LinkedList<Message>, addedObjs: LinkedList<Message>) {
                    super.onObjectsAdded(stdObjs, addedObjs)
                }

                override fun onObjectChanged(stdObjs: LinkedList<Message>, obj: Message) {
                    super.onObjectChanged(stdObjs, obj)
                }

                override fun onObjectRemoved(stdObjs: LinkedList<Message>, obj: Message) {
                    super.onObjectRemoved(stdObjs, obj)
                }

                override fun onObjectMoved(stdObjs: LinkedList<Message>, from: Int, to: Int) {
                    super.onObjectMoved(stdObjs, from, to)
                }
            }
        }
    }
}
