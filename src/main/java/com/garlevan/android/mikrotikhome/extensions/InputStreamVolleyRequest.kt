/*
 * Defines a Volley request that returns the raw response body as a ByteArray. Volley calls
 * parseNetworkResponse first, which stores the headers and wraps the bytes with cache data from
 * HttpHeaderParser. It then calls deliverResponse, which passes the bytes to mListener.
 */
package com.garlevan.android.mikrotikhome.extensions

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser

open class InputStreamVolleyRequest(method: Int, mUrl: String, private val mListener: Response.Listener<ByteArray>, errorListener: Response.ErrorListener,
                                                    // own getter name keeps clear of Request.getParams()
                                                    @get:JvmName("getParams_2")
                                                    var params: HashMap<String, String>)
    : Request<ByteArray>(method, mUrl, errorListener) {

    /**
     * Stays null until parseNetworkResponse runs, and that call comes before the listener fires.
     */
    var responseHeaders: Map<String, String>? = null

    init {
        // Turns off the response cache, so each response comes from the network.
        setShouldCache(false)

    }

    override fun deliverResponse(response: ByteArray) {
        mListener.onResponse(response)
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<ByteArray> {
        this.responseHeaders = response.headers
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response))
    }
}
