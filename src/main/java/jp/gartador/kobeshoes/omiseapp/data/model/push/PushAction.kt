/*
 * Parcelable holder of a push action's type and param, so it can travel inside PushPayloadData.
 */
package jp.gartador.kobeshoes.omiseapp.data.model.push

import android.os.Parcel
import android.os.Parcelable

/** A push's action ({"type": "url", "param": "<url>"}), carried inside PushPayloadData. */
class PushAction(var type: String? = null, var param: String? = null) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(type)
        dest.writeString(param)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PushAction> {
            // The two strings are read in the order writeToParcel writes them, type then param;
            // changing only one side swaps the fields.
            override fun createFromParcel(source: Parcel) = PushAction(source.readString(), source.readString())
            override fun newArray(size: Int) = arrayOfNulls<PushAction>(size)
        }
    }
}
