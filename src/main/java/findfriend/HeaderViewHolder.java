/*
 * Holds the header's nearbyButton and facebookButton, looked up once from the row view so the
 * adapter can attach click handlers on each bind.
 */
package findfriend;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.tortefen.mykara.R;

public class HeaderViewHolder extends RecyclerView.ViewHolder {
    RelativeLayout nearbyButton;
    RelativeLayout facebookButton;
    public HeaderViewHolder(View view){
        super(view);
        this.nearbyButton = view.findViewById(R.id.btn_user_nearby);
        this.facebookButton = view.findViewById(R.id.btn_user_facebook);
    }
}
