/*
 * Parcelable form of a push's destination: a message flag plus an optional coupon id and news id,
 * written and read in the same order.
 */
package jp.gartador.kobeshoes.omiseapp.data.model.push

import android.os.Parcel
import android.os.Parcelable

/** Where a push leads: the in-app message of its notification, a coupon or a news item. */
class PushDestination(
    var isMessage: Boolean = false,
    var userCouponId: String? = null,
    var userNewsId: String? = null
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The flag travels as the int 1 or 0, and createFromParcel turns only 1 back into true.
        dest.writeInt(if (isMessage) 1 else 0)
        dest.writeString(userCouponId)
        dest.writeString(userNewsId)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PushDestination> {
            // Reads in write order: flag, coupon id, news id.
            override fun createFromParcel(source: Parcel) =
                PushDestination(source.readInt() == 1, source.readString(), source.readString())
            override fun newArray(size: Int) = arrayOfNulls<PushDestination>(size)
        }
    }
}
