// Stand-in for the red-packet-rain library's RainResult: one hit packet.
package redrain

class RainResult(val item: RainItem, val hitAt: Long)
