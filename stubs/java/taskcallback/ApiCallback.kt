// Stand-in for the coin SDK's request callback; the SDK calls it on the main looper.
package taskcallback

import taskerror.CallbackError

interface ApiCallback<T> {
    fun onSuccess(t: T)

    fun onError(error: CallbackError?)

    fun onMessage(message: String?) {}

    /** The answer's data object as JSON text, before onSuccess. */
    fun onResponseBody(body: String?) {}
}
