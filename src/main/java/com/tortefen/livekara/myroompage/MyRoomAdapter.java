/*
 * Shows the user's own room slot, a section title and a list of other rooms in a RecyclerView.
 * setRooms builds the list with two leading slots. getItemViewType maps positions to five layouts:
 * position 0 is the create button or the user's room, chosen by the current profile; position 1 is
 * one of two title layouts; every later position is a room cell. onBindViewHolder wires slot 0
 * clicks to roomListener and binds room cells with itemListener.
 */
package com.tortefen.livekara.myroompage;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.tortefen.mykara.R;

import app.roomlist.RoomAdapter;
import v9.AppConfig;
import app.model2.Room;

import java.util.ArrayList;

public class MyRoomAdapter extends RecyclerView.Adapter {

    ArrayList<Room> rooms = new ArrayList<>();
    final int TYPE_CREATE_BUTTON = 0;
    final int TYPE_MY_ROOM = 1;
    final int TYPE_RECENT_TITLE = 2;
    final int TYPE_RECENT_TITLE_ALT = 3;
    final int TYPE_ROOM = 4;


    public RoomAdapter.Listener itemListener;
    public RoomViewHolder.RoomClickListener roomListener;

    @Override
    public int getItemCount() {
        return rooms.size();
    }

    @Override
    public int getItemViewType(int position) {

        // The type of position 0 is read from the current profile on each call rather than stored
        // in the adapter.
        if (position == 0) {
            //the button
            if (AppConfig.getCurrentProfile().hasLiveRoom()) {
                return TYPE_MY_ROOM;
            }
            return TYPE_CREATE_BUTTON;
        }

        if (position == 1) {

            // A size of 2 means setRooms received an empty list, so only the two leading slots
            // exist and the alternate title layout is used.
            if (rooms.size() == 2) {
                return TYPE_RECENT_TITLE_ALT;
            }

            return TYPE_RECENT_TITLE;
        }

        return TYPE_ROOM;
    }


    /**
     * Slot 0 gets the profile's myRoom and slot 1 gets an empty Room as the title placeholder,
     * both ahead of the given rooms; passing three rooms makes getItemCount return 5.
     */
    public void setRooms(ArrayList<Room> rooms){
        this.rooms.clear();
        this.rooms.add(AppConfig.getCurrentProfile().user.myRoom);
        this.rooms.add(new Room());
        this.rooms.addAll(rooms);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Room room = rooms.get(position);
        int viewType = this.getItemViewType(position);
        // MY_ROOM uses the RoomViewHolder from this adapter's own package, while TYPE_ROOM uses
        // the one in app.roomlist; each cast must match what onCreateViewHolder built for the same
        // type.
        if (viewType == TYPE_MY_ROOM) {
            RoomViewHolder roomHolder = (RoomViewHolder) holder;
            roomHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    roomListener.onJoinClick(rooms.get(0));
                }
            });
            roomHolder.bind(rooms.get(position), roomListener);
        } else if (viewType == TYPE_CREATE_BUTTON) {

            holder.itemView.findViewById(R.id.btn_create_new_room).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null room tells roomListener that the create button was tapped, not an
                    // existing room; roomListener must be set before any tap.
                    roomListener.onJoinClick(null);
                }
            });
        } else if (viewType == TYPE_RECENT_TITLE) {


        } else if (viewType == TYPE_ROOM) {

            app.roomlist.RoomViewHolder roomHolder = (app.roomlist.RoomViewHolder) holder;

            roomHolder.bind(rooms.get(position), itemListener);

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        if (viewType == TYPE_CREATE_BUTTON) {
            View swipeRevealLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_myliveroom0, parent, false);

            // RecyclerView.ViewHolder is abstract, so the fixed layouts get an empty anonymous
            // subclass that keeps no fields of its own.
            return new RecyclerView.ViewHolder(swipeRevealLayout) {
                @Override
                public String toString() {
                    return "nothing";
                }
            };
        } else if (viewType == TYPE_MY_ROOM) {
            View swipeRevealLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_myliveroom, parent, false);

            return new RoomViewHolder(swipeRevealLayout);

        } else if (viewType == TYPE_RECENT_TITLE) {
            View swipeRevealLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_myliveroom_recent_title, parent, false);

            return new RecyclerView.ViewHolder(swipeRevealLayout) {
                @Override
                public String toString() {
                    return "nothing";
                }
            };

        } else if (viewType == TYPE_RECENT_TITLE_ALT) {
            View swipeRevealLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_myliveroom_recent_title0, parent, false);

            return new RecyclerView.ViewHolder(swipeRevealLayout) {
                @Override
                public String toString() {
                    return "nothing";
                }
            };

        } else if (viewType == TYPE_ROOM) {
            View swipeRevealLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_room_cell2, parent, false);

            return new app.roomlist.RoomViewHolder(swipeRevealLayout);
        }

        // Not reached for any of the five types that getItemViewType returns.
        return null;
    }


}
