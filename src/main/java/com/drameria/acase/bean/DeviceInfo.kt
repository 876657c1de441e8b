/*
 * Carries a camera device's version, mode, name, SD-card flag, chip type and mode version between
 * Android components as a Parcelable. writeToParcel and the creator must agree field by field on
 * order and encoding.
 */
package com.drameria.acase.bean

import android.os.Parcel
import android.os.Parcelable

import app.camera.core.ChipType

data class DeviceInfo(
    var version: String = "",
    var mode: String = "",
    var name: String = "",
    var hasSdCard: Boolean = false,
    var chip: ChipType = ChipType.None,
    var modeVersion:String=""
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Fields are written in constructor order so that the creator can read them back positionally.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(version)
        dest.writeString(mode)
        dest.writeString(name)
        // The boolean is stored as an int, 1 or 0, and read back as "non-zero means true".
        dest.writeInt(if (hasSdCard) 1 else 0)
        // The chip is stored by enum constant name and restored with valueOf, so renaming a
        // constant breaks parcels written under the old name.
        dest.writeString(chip.name)
        dest.writeString(modeVersion)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DeviceInfo> = DeviceInfoCreator()
    }

    class DeviceInfoCreator : Parcelable.Creator<DeviceInfo> {
        override fun createFromParcel(source: Parcel): DeviceInfo {

            // Each readString is asserted non-null, so a malformed parcel throws instead of
            // yielding a partial object.
            return DeviceInfo(
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                (source.readInt()) != 0,
                ChipType.valueOf(source.readString()!!),
                source.readString()!!
            )
        }

        override fun newArray(size: Int): Array<DeviceInfo?> {
            return Array<DeviceInfo?>(size) { null }
        }
    }

}
