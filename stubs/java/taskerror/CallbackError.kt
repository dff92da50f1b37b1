// Stand-in for the coin SDK's error object handed to ApiCallback.onError.
package taskerror

class CallbackError(val code: Int, val clientMessage: String)
