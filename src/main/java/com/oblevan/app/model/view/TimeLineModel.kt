/*
 * Holds a timeline message and date and makes them Parcelable. The message can change only through
 * semMessage, while the date is freely settable.
 */
package com.oblevan.app.model.view

import android.os.Parcel
import android.os.Parcelable

class TimeLineModel : Parcelable {
    var message: String
        private set
    var date: String

    constructor(mMessage: String, mDate: String) {
        this.message = mMessage
        this.date = mDate
    }

    fun semMessage(message: String) {
        this.message = message
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.message)
        dest.writeString(this.date)
    }

    /**
     * Reads must follow the write order in writeToParcel, message first and then date.
     */
    protected constructor(`in`: Parcel) {
        this.message = `in`.readString()
        this.date = `in`.readString()
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<TimeLineModel> = object : Parcelable.Creator<TimeLineModel> {
            override fun createFromParcel(source: Parcel): TimeLineModel {
                return TimeLineModel(source)
            }

            override fun newArray(size: Int): Array<TimeLineModel?> {
                return arrayOfNulls(size)
            }
        }
    }
}
