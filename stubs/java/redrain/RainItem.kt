// Stand-in for the red-packet-rain library's RainItem: one falling packet.
package redrain

class RainItem {
    internal var itemId = 0
    internal var itemName = ""

    fun setId(id: Int) {
        itemId = id
    }

    fun setName(name: String) {
        itemName = name
    }
}
