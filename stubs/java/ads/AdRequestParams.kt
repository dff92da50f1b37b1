// Stand-in for the ad SDK's splash request parameters.
package ads

class AdRequestParams private constructor(val slotId: String, val width: Int, val height: Int) {

    class Builder {
        private var slotId = ""
        private var width = 0
        private var height = 0

        fun setSlotId(slotId: String) = apply { this.slotId = slotId }

        fun setWidth(width: Int) = apply { this.width = width }

        fun setHeight(height: Int) = apply { this.height = height }

        fun build() = AdRequestParams(slotId, width, height)
    }
}
