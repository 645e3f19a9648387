/*
 * Builds the content view for the dialog shown when the room's host is absent. The Back button
 * reports status 1 to the callback and the Follow button reports status 2. The room's current user
 * supplies the avatar and name, the room supplies the point count and thumbnail. The caller gets
 * the view from getView and handles showing and closing it.
 */
package photoviewer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.tortefen.mykara.R;

import app.avatar2.AvatarBinder;
import app.callbacks.StatusCallback;
import app.model2.Room;
import v9.AppConfig;
public class HostAbsentDialog {

    View view;

    public HostAbsentDialog(Room room, Context context, final StatusCallback callback) {
        this.view = LayoutInflater.from(context).inflate(R.layout.dialog_the_host_absent, null);

        this.view.findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onStatus(1, null);
            }
        });
        this.view.findViewById(R.id.buttonFollow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onStatus(2, null);
            }
        });

        // Follow is hidden when the current profile already lists this user as joined, so only
        // status 1 can then be reported.
        if(AppConfig.getCurrentProfile().isInJoinedList(room.getCurrentUser())) {
            this.view.findViewById(R.id.buttonFollow).setVisibility(View.GONE);
        }
        // bind user
        View avatarFrame = this.view.findViewById(R.id.avatar_frame2);
        AvatarBinder.Companion.setupAvatarFrame(context, room.getCurrentUser(), avatarFrame);
        ((TextView)this.view.findViewById(R.id.tvUsername)).setText(room.getCurrentUser().username);

        // bind point
        ((TextView)this.view.findViewById(R.id.tvPoint)).setText(AppConfig.formatCompactNumber(room.exPoint) );

        // bind room
        ImageView imgThumb = (ImageView)this.view.findViewById(R.id.imgRoomThumb);
        RequestOptions options = new RequestOptions();
        // The thumbnail is loaded only when set; otherwise the image view keeps its layout
        // default.
        if(room.thumbnail != null) {
            // Using thumbnailVersion as the Glide signature makes each new version a separate
            // cache entry, so a changed thumbnail is fetched again rather than served from cache.
            Glide.with(context).load(room.thumbnail).apply(options.centerCrop().signature(new ObjectKey(room.thumbnailVersion))).into(imgThumb);
        }
    }

    public View getView() {
        return this.view;
    }
}
