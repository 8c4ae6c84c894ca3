/*
 * Wraps a Uri array so it can travel through a Parcel. writeToParcel writes the array as a typed
 * array, and CREATOR rebuilds it through the Parcel constructor with Uri.CREATOR.
 */
package com.veldavik.opsmobile.parking.common;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableUri implements Parcelable {

    private Uri[] uris;

    public ParcelableUri(Uri[] uris) {
        this.uris = uris;
    }

    public Uri[] getUris() {
        return uris;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Read and write must stay symmetric: the protected constructor reads exactly this one
        // typed array back.
        dest.writeTypedArray(uris, flags);
    }

    public static final Parcelable.Creator<ParcelableUri> CREATOR
            = new Parcelable.Creator<ParcelableUri>() {
        public ParcelableUri createFromParcel(Parcel in) {
            return new ParcelableUri(in);
        }

        public ParcelableUri[] newArray(int size) {
            return new ParcelableUri[size];
        }
    };

    protected ParcelableUri(Parcel in) {
        uris = in.createTypedArray(Uri.CREATOR);

    }
}
