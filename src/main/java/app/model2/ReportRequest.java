/*
 * Keeps the device token last registered with the server. name holds the token, userId its owner,
 * reportType the platform code, and active the tablet-mode flag at registration. sendReport
 * compares these with the current session and skips the server call when nothing changed.
 * Otherwise it calls ServerApi2.updateDeviceToken. On success the callback stores the returned
 * values, saves them with AppConfig.saveDeviceToken, and sends again if the signed-in user changed
 * meanwhile. readFrom and writeTo move the same four fields, unwrapped, after the base fields.
 */
package app.model2;

import android.app.Activity;

import v9.AppConfig;
import app.util2.AppHelper;
import app.util2.DataReader;
import app.util2.HttpResponse;

public class ReportRequest extends BaseModel {

    public String name;
    public long userId;
    public boolean active;
    public int reportType;

    public ReportRequest(){

    }

    @Override
    public boolean readFrom(DataReader r) {

        // A null reader returns false; unlike the other models, these fields are not wrapped in a
        // block.
        if(r == null)
            return false;

        super.readFrom(r);

        name = r.readString();
        // userId is read as an int and written as an int cast, so both sides keep the same width.
        userId = r.readInt();
        active = r.readBoolean();
        reportType = r.readInt();

        return true;
    }

    @Override
    public void writeTo(HttpResponse r) {

        super.writeTo(r);

        r.writeString(name);
        r.writeInt((int)userId);
        r.writeBoolean(active);
        r.writeInt(reportType);
    }

    public void sendReport(final Activity activity, final String token, final int typeCode){

        // A null token or no signed-in user ends the call without contacting the server.
        if(token == null)
            return;

        final boolean notTabletMode = !AppConfig.isTabletMode();
        final SessionManager curProfile = AppConfig.getCurrentProfile();

        if(curProfile == null || curProfile.user == null)
            return;

        // The request is skipped when the stored token, user, type and tablet flag all match.
        // active must equal the current tablet mode, which is the same as differing from
        // notTabletMode.
        if(!AppHelper.isEmptyOrNull(name) && name.equals(token) && userId == curProfile.user.getId() && reportType == typeCode && active != notTabletMode)
            return;

        ServerApi2.updateDeviceToken(activity, this, token, curProfile.user, typeCode, new ServerApi2.DeviceTokenCallback() {
            @Override
            public void onDeviceTokenResult(ReportRequest request, String newToken, long userId, int platformId, String errorCode) {

                if(errorCode == null){

                    boolean tabletMode = AppConfig.isTabletMode();

                    request.name = newToken;
                    request.userId = userId;
                    request.reportType = typeCode;
                    request.active = tabletMode;

                    AppConfig.saveDeviceToken(request);

                    SessionManager nowProfile = AppConfig.getCurrentProfile();
                    // If the signed-in user changed while the request was in flight, retrySend
                    // registers the stored token again.
                    if(nowProfile != null && nowProfile.user != null && request.userId != nowProfile.user.getId()){

                        retrySend(activity);
                    }
                }
            }
        });

    }

    /**
     * Reuses the stored token and type, so it must follow a successful sendReport that filled
     * them.
     */
    public void retrySend(Activity activity){
        this.sendReport(activity, this.name, this.reportType);
    }

}
