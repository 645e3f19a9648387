/*
 * ListView adapter that lays a chat's photo and record attachments out in rows of up to three.
 * setRecords sorts the messages newest first and flattens each attachment into a PhotoItem, using
 * the thumbnail URL for type 4 messages; it then cuts that list into rows. getView fills the three
 * fixed cells of one row layout from a row. Photo cells load their image with Glide, and type 4
 * cells bind a RecordCellView instead. A tap on either reaches the listener set by setListener
 * with code 0 and the tapped PhotoItem, so setListener must be called before any tap.
 */
package com.tortefen.mykara.chat.views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.tortefen.mykara.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.callbacks.ResultCallback;
import com.bumptech.glide.Glide;
import app.chat.ChatMessage;

public class PhotoRowAdapter extends BaseAdapter {

    /**
     * Pairs one attachment's displayed URL with its owning message, so a message with several
     * attachments yields several items sharing that message.
     */
    public class PhotoItem
    {
        public String path;
        public ChatMessage message;
    }

    ArrayList<ArrayList<PhotoItem>> rows = new ArrayList<>();
    ResultCallback listener;

    /**
     * Shared click handler for photo cells: the tag set on the cell in getView holds the PhotoItem
     * that is passed on.
     */
    void onRecordClick(View view) {
        PhotoItem p = (PhotoItem) view.getTag();
        listener.onResult(null, 0, p);
    }

    public void setRecords(ArrayList<ChatMessage> list) {
        // Sorting is skipped for 0 or 1 messages; otherwise the caller's list is sorted in place
        // by getTime, descending, so the newest message comes first.
        if(list.size()>1) {
            Collections.sort(list, new Comparator<ChatMessage>() {

                @Override
                public int compare(ChatMessage o1, ChatMessage o2) {
                    if(o1.getTime()< o2.getTime())
                        return 1;
                    if(o1.getTime()> o2.getTime())
                        return -1;
                    return 0;
                }
            });
        }
        ArrayList<PhotoItem> photos = new ArrayList<>();
        for (ChatMessage m: list) {
            for(int i = 0; i<m.getAttachmentCount();i++) {
                String path = m.getFileUrl(i);
                PhotoItem p = new PhotoItem();
                if(m.getType() == 4)
                    path = m.getThumbUrl(i);

                p.path = path;
                p.message = m;
                photos.add(p);
            }
        }
        // Rows are built in two passes: n full rows of three, then one partial row for the
        // remainder. For example 8 items give n = 2 full rows (items 0-5) and r = 2, so a third
        // row holds items 6 and 7.
        int n = photos.size()/3;
        for(int i =0; i < n; i++) {
            ArrayList<PhotoItem> row = new ArrayList<>();
            rows.add(row);
            for(int j = 0; j < 3; j++) {
                row.add(photos.get(i*3+j));
            }
        }
        int r = photos.size()%3;

        if(r>0){
            ArrayList<PhotoItem> row = new ArrayList<>();
            rows.add(row);
            for(int i=0; i<r;i++) {
                row.add(photos.get(n*3+i));
            }
        }
        notifyDataSetChanged();
    }

    public void setListener(ResultCallback listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        if(convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_photos_row, null);
        }
        // Each row holds 1 to 3 items, matched by position to the three cell, image and
        // record-view ids below.
        ArrayList<PhotoItem> pathes = (ArrayList<PhotoItem>) getItem(position);
        int img_ids[] = new int[]{R.id.img1, R.id.img2, R.id.img3};
        int recordIds[] = new int[]{R.id.vrecord1, R.id.vrecord2, R.id.vrecord3};
        int cells[] = new int[]{R.id.cell1, R.id.cell2, R.id.cell3};
        // Cells beyond the items the row holds are hidden below.
        for(int i = 0; i < pathes.size(); i++) {
            PhotoItem photo = pathes.get(i);
            convertView.findViewById(cells[i]).setVisibility(View.VISIBLE);

            if(photo.message.getType() == 4) {
                ImageView img = convertView.findViewById(img_ids[i]);
                img.setVisibility(View.GONE);
                View vRecord = convertView.findViewById(recordIds[i]);
                vRecord.setVisibility(View.VISIBLE);
                // A new RecordCellView is made on every bind and kept as the record view's tag;
                // its callback ignores what the cell reports and passes this row's PhotoItem
                // instead.
                RecordCellView cell = new RecordCellView(vRecord, convertView.getContext());
                cell.bind(photo.message, new ResultCallback() {
                    @Override
                    public void onResult(Object caller, int resultCode, Object result) {
                        listener.onResult(null,0, photo);
                    }
                });
                vRecord.setTag(cell);
            }
            else {
                String path = pathes.get(i).path;
                ImageView img = convertView.findViewById(img_ids[i]);
                img.setVisibility(View.VISIBLE);
                convertView.findViewById(recordIds[i]).setVisibility(View.GONE);
                // The default image is set first so a recycled row does not show the previous
                // photo while Glide loads the new one.
                img.setImageResource(R.drawable.image_default2x);
                Glide.with(parent.getContext())
                        .load(path)
                        .into(img);

                convertView.findViewById(cells[i]).setTag(pathes.get(i));
                convertView.findViewById(cells[i]).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PhotoRowAdapter.this.onRecordClick(v);
                    }
                });
            }
        }
        // INVISIBLE keeps each empty slot's space in the layout, and clearing the tag and listener
        // stops a tap on an empty slot from reaching onRecordClick.
        for(int i = pathes.size(); i < cells.length; i++) {
            View unused = convertView.findViewById(cells[i]);
            unused.setVisibility(View.INVISIBLE);
            unused.setTag(null);
            unused.setOnClickListener(null);
        }

        return convertView;
    }
}
