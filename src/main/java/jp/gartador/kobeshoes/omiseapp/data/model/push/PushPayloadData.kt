/*
 * Carries the fields of a push notification payload so they can pass between Android components as
 * a Parcelable. writeToParcel writes the seven strings in declaration order, then an int flag and,
 * if present, the nested data for action and for destination. PushPayloadDataCreator reads them
 * back in exactly that order, so any change to one side must be mirrored in the other. equals,
 * hashCode and toString all cover the same nine fields.
 */
package jp.gartador.kobeshoes.omiseapp.data.model.push

import android.os.Parcel
import android.os.Parcelable

/**
 * Every string defaults to empty, but all are nullable, so an instance rebuilt from a parcel can
 * hold null where an empty string was expected.
 */
class PushPayloadData(
    var appId: String? = "",
    var appName: String? = "",
    var title: String? = "",
    var message: String? = "",
    var imageUrl: String? = "",
    var notificationId: String? = "",
    var userNotificationId: String? = "",
    var action: PushAction? = null,
    var destination: PushDestination? = null
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.appId)
        dest.writeString(this.appName)
        dest.writeString(this.title)
        dest.writeString(this.message)
        dest.writeString(this.imageUrl)
        dest.writeString(this.notificationId)
        dest.writeString(this.userNotificationId)
        // The creator checks this 0/1 flag to decide whether nested action data follows; without
        // it the reader would lose its position in the parcel.
        if (this.action == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            this.action!!.writeToParcel(dest, flags)
        }
        if (this.destination == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            this.destination!!.writeToParcel(dest, flags)
        }
    }

    class PushPayloadDataCreator : Parcelable.Creator<PushPayloadData> {

        override fun createFromParcel(source: Parcel): PushPayloadData {
            // Arguments are evaluated left to right, so each readString and readInt consumes the
            // parcel in the same positional order writeToParcel used.
            return PushPayloadData(
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                if (source.readInt() == 0) null else PushAction.CREATOR.createFromParcel(source),
                if (source.readInt() == 0) null else PushDestination.CREATOR.createFromParcel(source)
            )
        }

        override fun newArray(size: Int): Array<PushPayloadData?> {
            return arrayOfNulls(size)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is PushPayloadData) {
            return false
        }
        if (this.appId != other.appId) {
            return false
        }
        if (this.appName != other.appName) {
            return false
        }
        if (this.title != other.title) {
            return false
        }
        if (this.message != other.message) {
            return false
        }
        if (this.imageUrl != other.imageUrl) {
            return false
        }
        if (this.notificationId != other.notificationId) {
            return false
        }
        if (this.userNotificationId != other.userNotificationId) {
            return false
        }
        if (this.action != other.action) {
            return false
        }
        return this.destination == other.destination
    }

    override fun hashCode(): Int {
        // Uses the usual multiply-by-31 combination in the same field order as equals. A null
        // string adds 0 through Kotlin's nullable hashCode extension, which matches the explicit 0
        // used for a null action or destination.
        var result = this.appId.hashCode()
        result = 31 * result + this.appName.hashCode()
        result = 31 * result + this.title.hashCode()
        result = 31 * result + this.message.hashCode()
        result = 31 * result + this.imageUrl.hashCode()
        result = 31 * result + this.notificationId.hashCode()
        result = 31 * result + this.userNotificationId.hashCode()
        result = 31 * result + (if (this.action == null) 0 else this.action.hashCode())
        return 31 * result + (if (this.destination == null) 0 else this.destination.hashCode())
    }

    override fun toString(): String {
        return "PushPayloadData(appId=" + this.appId + ", appName=" + this.appName + ", title=" + this.title + ", message=" + this.message + ", imageUrl=" + this.imageUrl + ", notificationId=" + this.notificationId +", userNotificationId=" + this.userNotificationId + ", action=" + this.action + ", destination=" + this.destination + ")"
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<PushPayloadData> = PushPayloadDataCreator()
    }
}
