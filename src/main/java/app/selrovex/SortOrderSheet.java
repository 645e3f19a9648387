package app.selrovex;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.menu.BottomMenu;
import app.menu.MenuLayoutType;
import app.menu.OnMenuItemClickListener;
import app.menu.OnMenuViewClickListener;
import app.model2.Song;

import com.tortefen.mykara.R;

/**
 * Shows the sort-order bottom sheet and reports the chosen order through a static callback.
 */
public class SortOrderSheet {
	public SortOrderSheet() {}
	
	 public interface OrderCallback {
	    	void onSelected(int index);
	    };
	    
	
	/**
	 * Static, so only one sheet's callback is live at a time; a second show replaces the first.
	 */
	static OrderCallback callback=null;
	static Activity activity;
	 public static void show(Context context, Song currentSong, OrderCallback callbackArg) {
		
		 callback =callbackArg;
		 activity=(Activity) context;
   
		 BottomMenu.Builder bottomSheet = BottomMenu.builder(context)
                .setLayoutType(new MenuLayoutType(4));

		 final OrderItemAdapter adapter = new OrderItemAdapter(context);
		 bottomSheet
		 .setHeaderLayout(R.layout.menu_sangorder_header)
         .setFooterLayout(R.layout.menu_footer)
         .setCancelable(true)
         .setAdapter(adapter)
         .setOnItemClickListener(new OnMenuItemClickListener() {
             @Override
             public void onItemClick(BottomMenu menuDialog, Object item, View itemView, int itemPosition) {
                 // Maps row position to order code: rows 0-3 give 1-4, as stored by
                 // OrderItemAdapter.getView.
                 int value = adapter.getSelection(itemPosition);
				 callback.onSelected(value);
				 menuDialog.dismiss();
				 // These are reset only after a choice; the Cancel button dismisses without
				 // clearing them.
				 callback=null;
				 activity=null;
             }
         })
         .setOnViewClickListener(new OnMenuViewClickListener() {
             @Override
             public void onViewClick(BottomMenu menuDialog, View itemView) {
                 switch (itemView.getId()) {
                     case R.id.rlCancel:
                         menuDialog.dismiss();
                         break;
                 }
             }
         }).setWidth(ViewGroup.LayoutParams.MATCH_PARENT).setHeight(ViewGroup.LayoutParams.WRAP_CONTENT).build().show();
	}
	 
	 
	 
}
