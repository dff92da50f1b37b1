// Stand-ins for the backend's config models that the app keeps in MMKV as Parcelables.
package model

import android.os.Parcel
import android.os.Parcelable

class CityInfo(var province: String? = null, var city: String? = null, var ip: String? = null) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(province)
        dest.writeString(city)
        dest.writeString(ip)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<CityInfo> {
        override fun createFromParcel(source: Parcel) = CityInfo(source.readString(), source.readString(), source.readString())
        override fun newArray(size: Int) = arrayOfNulls<CityInfo>(size)
    }
}

/** Which withdrawal channels are open; defaultChannel 0 WeChat, 1 Alipay. */
class PaymentConfig(var wechat: Boolean = true, var alipay: Boolean = true, var defaultChannel: Int = 0) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (wechat) 1 else 0)
        dest.writeInt(if (alipay) 1 else 0)
        dest.writeInt(defaultChannel)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<PaymentConfig> {
        override fun createFromParcel(source: Parcel) =
            PaymentConfig(source.readInt() == 1, source.readInt() == 1, source.readInt())
        override fun newArray(size: Int) = arrayOfNulls<PaymentConfig>(size)

        fun createDefault() = PaymentConfig()
    }
}
