/*
 * Wraps a HandlerThread so work can be posted to one background looper: start creates the thread
 * and its Handler, handler and message use it, and stop quits and joins the thread before clearing
 * both fields.
 */
package com.ralvovex.valigate.model

import android.os.Handler
import android.os.HandlerThread
import android.os.Message

import timber.log.Timber

class SimpleThread(private val name: String)
{
    private var _handler: Handler? = null
    private var _thread: HandlerThread? = null

    val handler: Handler
        get()
        {
            return _handler ?: throw IllegalStateException("call start before accessing the handler")
        }

    fun message(what: Int, runnable: Runnable): Message
    {
        // Unlike the handler getter, this does not check that start ran, so before start the
        // message is given a null handler.
        val message = Message.obtain(_handler, runnable)
        message.what = what

        return message
    }

    fun start()
    {
        val thread = HandlerThread(name)
        thread.start()

        _handler = Handler(thread.looper)
        _thread = thread
    }

    fun stop()
    {
        val thread = _thread
        if (thread == null)
        {
            return
        }

        thread.quitSafely()

        try
        {
            thread.join()
            _thread = null
            _handler = null
        }
        catch (e: InterruptedException)
        {
            Timber.d("error stopping thread", e)
        }
    }
}
