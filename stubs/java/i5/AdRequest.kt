// Stand-in for the ad SDK's load request.
package i5

class AdRequest private constructor(val slotId: String, val width: Int) {

    class Builder {
        private var slotId = ""
        private var width = 0

        fun setSlotId(slotId: String) = apply { this.slotId = slotId }

        fun setWidth(width: Int) = apply { this.width = width }

        fun build() = AdRequest(slotId, width)
    }
}
