/*
 * Opens a bottom sheet that shows OrderItemAdapter's four sort orders in a four-column grid and
 * reports the chosen order code (1 to 4) to the caller's callback. The callback and activity are
 * kept in static fields while a sheet is open. They are cleared when an entry is picked or when
 * the sheet is dismissed.
 */
package app.selrovex;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.DialogPlusBuilder;
import com.orhanobut.dialogplus.GridHolder;
import com.orhanobut.dialogplus.OnItemClickListener;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.OnDismissListener;
import app.model2.Song;

import com.tortefen.mykara.R;

public class SortOrderSheet {
	public SortOrderSheet() {}
	
	 public interface OrderCallback {
	    	void onSelected(int index);
	    };
	    
	
	static OrderCallback callback=null;
	static Activity activity;
	 /**
	  * context must be an Activity, or the cast throws ClassCastException.
	  */
	 public static void show(Context context, Song currentSong, final OrderCallback callbackArg) {
		
		 callback =callbackArg;
		 activity=(Activity) context;
   
		 DialogPlusBuilder bottomSheet = DialogPlus.newDialog(context)
                .setContentHolder(new GridHolder(4));

		 final OrderItemAdapter adapter = new OrderItemAdapter(context);
		 bottomSheet
		 .setHeader(R.layout.menu_sangorder_header)
         .setFooter(R.layout.menu_footer)
         .setCancelable(true)
         .setAdapter(adapter)
         .setOnItemClickListener(new OnItemClickListener() {
             @Override
             public void onItemClick(DialogPlus menuDialog, Object item, View itemView, int itemPosition) {
				 // The code comes from getSelection, so picking the second entry passes 2
				 // (comment).
				 callback.onSelected(adapter.getSelection(itemPosition));
				 menuDialog.dismiss();
				 // These are reset after a choice; any other dismissal clears them in the
				 // dismiss listener.
				 callback=null;
				 activity=null;
             }
         })
         .setOnClickListener(new OnClickListener() {
             @Override
             public void onClick(DialogPlus menuDialog, View itemView) {
                 switch (itemView.getId()) {
                     // The rlCancel view closes the sheet without calling the callback.
                     case R.id.rlCancel:
                         menuDialog.dismiss();
                         break;
                 }
             }
         })
         .setOnDismissListener(new OnDismissListener() {
             @Override
             public void onDismiss(DialogPlus menuDialog) {
                 // The statics are cleared only if they still belong to this call, so dismissing
                 // an older sheet doesn't drop the callback of a newer show.
                 if (callback == callbackArg) {
                     callback = null;
                     activity = null;
                 }
             }
         }).setContentWidth(ViewGroup.LayoutParams.MATCH_PARENT).setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT).create().show();
	}
	 
	 
	 
}
