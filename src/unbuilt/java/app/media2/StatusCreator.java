package app.media2;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import availability.ConnectionResult;

import com.google.android.gms.common.api.Status;

public final class StatusCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        String statusMessage = null;
        int statusCode = 0;
        PendingIntent pendingIntent = null;
        int end = safeparcel.SafeParcelReader.validateObjectHeader(parcel);
        ConnectionResult connectionResult = null;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            char fieldId = (char) header;
            if (fieldId == '\u0001') {
                statusCode = safeparcel.SafeParcelReader.readInt(parcel, header);
            } else if (fieldId == '\u0002') {
                statusMessage = safeparcel.SafeParcelReader.createString(parcel, header);
            } else if (fieldId == '\u0003') {
                pendingIntent = (PendingIntent) safeparcel.SafeParcelReader.createParcelable(parcel, header, PendingIntent.CREATOR);
            } else if (fieldId != '\u0004') {
                safeparcel.SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                connectionResult = (ConnectionResult) safeparcel.SafeParcelReader.createParcelable(parcel, header, ConnectionResult.CREATOR);
            }
        }
        safeparcel.SafeParcelReader.ensureAtEnd(parcel, end);
        return new Status(statusCode, statusMessage, pendingIntent, connectionResult);
    }

    @Override
    public final Object[] newArray(int size) {
        return new Status[size];
    }
}
