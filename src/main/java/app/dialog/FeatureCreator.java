package app.dialog;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Rebuilds a Feature from its SafeParcel form: field 1 is a string, field 2 an int, field 3 a
 * long.
 */
public final class FeatureCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Offset where this object ends; fields are read until the parcel position reaches it.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String str = null;
        int i = 0;
        // Defaults used when a field is absent: null, 0 and -1.
        long j = -1;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId == 1) {
                str = SafeParcelReader.createString(parcel, header);
            } else if (fieldId == 2) {
                i = SafeParcelReader.readInt(parcel, header);
            } else if (fieldId != 3) {
                // Unknown field ids are skipped, so data with extra fields still reads.
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                j = SafeParcelReader.readLong(parcel, header);
            }
        }
        // Throws if reading ran past the object's end.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new Feature(str, i, j);
    }

    @Override
    public final Object[] newArray(int i) {
        return new Feature[i];
    }
}
