// Stand-in for the ad SDK's load callback.
package i5

interface AdLoadCallback {
    fun onSuccess(userId: String)
    fun onError(error: String)
}
