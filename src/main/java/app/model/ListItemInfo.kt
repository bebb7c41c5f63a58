/*
 * Holds the display state of one list row and implements Parcelable so it can be passed inside a
 * Bundle or Intent. The Parcel constructor reads the fields in the same order that writeToParcel
 * writes them. The LetterAvatarDrawable and the three Drawable fields are never written or read,
 * so they come back null after a round trip through a Parcel.
 */
package app.model

import android.graphics.drawable.Drawable
import android.os.Parcel
import android.os.Parcelable
import com.pelnevio.bibleoffline_pt_ra.android.resources.LetterAvatarDrawable

class ListItemInfo() : Parcelable {
    var title: String? = null
    var name: String? = null
    var nota: String? = null
    var age: Byte = 0
    var namecod: String? = null
    var imgname: LetterAvatarDrawable? = null
    var imgperson: Drawable? = null
    var imgdownload: Drawable? = null
    var imgsubscription: Drawable? = null
    var visimage: Int = 0
    var imgprogress: Int = 0
    var visprogress: Int = 0
    var visprogressroda: Int = 0
    var tag: String? = null
    var lang: String? = null
    var checkboxClick: Boolean? = null
    var checkboxTAG: String? = null
    var totalplano: Int = 0
    var lastitem: Int = 0
    var titulobtn: String? = null
    var linkbtn: String? = null

    /**
     * Each read must match writeToParcel in type and order; if one side changes without the other,
     * every later field is read from the wrong bytes.
     */
    constructor(parcel: Parcel) : this() {
        title = parcel.readString()
        name = parcel.readString()
        nota = parcel.readString()
        // A single byte, so age can only be from -128 to 127.
        age = parcel.readByte()
        namecod = parcel.readString()
        visimage = parcel.readInt()
        imgprogress = parcel.readInt()
        visprogress = parcel.readInt()
        visprogressroda = parcel.readInt()
        tag = parcel.readString()
        lang = parcel.readString()
        // readValue pairs with writeValue, so a null checkboxClick stays null; a value that is not
        // a Boolean also turns into null through as?.
        checkboxClick = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        checkboxTAG = parcel.readString()
        totalplano = parcel.readInt()
        lastitem = parcel.readInt()
        titulobtn = parcel.readString()
        linkbtn = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(name)
        parcel.writeString(nota)
        parcel.writeByte(age)
        parcel.writeString(namecod)
        parcel.writeInt(visimage)
        parcel.writeInt(imgprogress)
        parcel.writeInt(visprogress)
        parcel.writeInt(visprogressroda)
        parcel.writeString(tag)
        parcel.writeString(lang)
        parcel.writeValue(checkboxClick)
        parcel.writeString(checkboxTAG)
        parcel.writeInt(totalplano)
        parcel.writeInt(lastitem)
        parcel.writeString(titulobtn)
        parcel.writeString(linkbtn)
    }

    /**
     * Returns 0 because no field written to the Parcel is a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Parcel readers look up this companion, named CREATOR, to rebuild instances.
     */
    companion object CREATOR : Parcelable.Creator<ListItemInfo> {
        override fun createFromParcel(parcel: Parcel): ListItemInfo {
            return ListItemInfo(parcel)
        }

        /**
         * The array's slots start out null, one for each of the size entries asked for.
         */
        override fun newArray(size: Int): Array<ListItemInfo?> {
            return arrayOfNulls(size)
        }
    }
}
