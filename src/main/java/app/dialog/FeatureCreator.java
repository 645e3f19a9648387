/*
 * Rebuilds a Feature from a SafeParcel-encoded Parcel. It reads fields by id up to the object's
 * end position, then checks that reading stopped exactly there.
 */
package app.dialog;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class FeatureCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String name = null;
        int oldVersion = 0;
        long version = -1;
        // Field 1 is the name, 2 an int and 3 a long, which reaches the last branch; unknown ids
        // are skipped. Absent fields keep null, 0 and -1, so a parcel holding only field 1 gives
        // oldVersion 0 and version -1.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId == 1) {
                name = SafeParcelReader.createString(parcel, header);
            } else if (fieldId == 2) {
                oldVersion = SafeParcelReader.readInt(parcel, header);
            } else if (fieldId != 3) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                version = SafeParcelReader.readLong(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new Feature(name, oldVersion, version);
    }

    @Override
    public final Object[] newArray(int size) {
        return new Feature[size];
    }
}
