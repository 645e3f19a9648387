/*
 * Feeds a RecyclerView of songs with several row kinds, chosen per item in getItemViewType. These
 * are a marker row identified by a fixed song id, semi-recorded rooms, songs with sourceType 0,
 * all other songs, and a trailing null that shows a loading row. addSongs appends to the list and
 * replaceSongs resets it. Each puts the marker song first when AppConfig.isReady and
 * placeholderEnabled are both true; addSongs does this only when the list is empty. addLoadingItem
 * and removeLoadingItem keep at most one null at the end. The row holders pass sing and register
 * actions to the constructor's listener, but semi rows pass on only sing.
 */
package app.zalsatra

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.model2.Song
import v9.AppConfig
import com.tortefen.mykara.R
import app.loading.LoadingHolder

class SongListAdapter(val listener: SongActionListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * A null entry is the loading row. Only addLoadingItem adds one, and only at the end.
     */
    private val items = mutableListOf<Song?>()
    /**
     * Checked only when addSongs or replaceSongs runs, so turning it off later does not remove a
     * marker that is already in the list.
     */
    private var placeholderEnabled = true

    companion object {
        private val singerNames = arrayListOf(
            "Alex Demo",
            "Bella Demo",
            "Chris Demo",
            "Dana Demo",
            "Evan Demo",
            "Fiona Demo",
            "George Demo",
            "Hannah Demo",
            "Ivan Demo",
            "Julia Demo"
        )

        /**
         * Returns the companion's own ArrayList, so a caller that changes it changes what every
         * later caller sees.
         */
        fun getNames() = singerNames
    }

    /**
     * Holder for the marker row (type 2); it has no bind and only takes a click handler.
     */
    class SingWithViewHolder(binding: View) : RecyclerView.ViewHolder(binding) {
        private val view = binding

        fun bindClick(onClick: (Any) -> Unit) {
            itemView.setOnClickListener { onClick(it) }
        }

    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The marker id is checked first, then isSemi, then sourceType. For example, a song with
     * isSemi true and sourceType 0 gets type 3, not 1.
     */
    override fun getItemViewType(position: Int): Int {
        val song = items[position]
        return if (song != null) {
            // the placeholder entry added by addSongs and replaceSongs
            if (song.id == 999999998L) {
                2
            } else {
                when {
                    song.isSemi -> 3
                    song.sourceType == 0 -> 1
                    else -> 0
                }
            }
        } else {
            // null marks the loading row
            5
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun addSongs(songs: Collection<Song>) {
        // The marker is added only to an empty list, so appended pages do not repeat it. For
        // example, with the marker enabled, 10 songs give 11 items, and a second call with 10
        // songs gives 21.
        if (AppConfig.isReady && items.size == 0 && placeholderEnabled)
            items.add(Song().apply { id = 999999998L })
        songs.size
        items.addAll(songs)
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun replaceSongs(songs: Collection<Song>) {
        // The clear runs before the marker is added, so a replace keeps at most one marker at
        // index 0.
        items.clear()
        if (AppConfig.isReady && placeholderEnabled) {
            val addSong = Song()
            addSong.id = 999999998L
            items.add(addSong)
        }
        items.addAll(songs)
        notifyDataSetChanged()
    }

    fun addLoadingItem() {
        // Skips an empty list and a list that already ends in a loading row, so only one null row
        // is ever added.
        if (items.size > 0 && items.last() != null) {
            items.add(null)
            notifyItemInserted(items.lastIndex)
        }
    }

    fun removeLoadingItem() {
        if (items.size > 0 && items.last() == null) {
            items.removeAt(items.lastIndex)
            // After the removal, items.size equals the index that was removed. For example, with
            // 21 items and the loader at index 20, the size becomes 20 and position 20 is reported
            // as removed.
            notifyItemRemoved(items.size)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when {
            holder is RegisterSongViewHolder -> {
                holder.bind(items[position])
            }
            holder is RegisterSongYoutubeViewHolder -> {
                holder.bind(items[position])
            }
            holder is SemiRecordedRoomViewHolder -> {
                holder.bind(items[position])
            }
            holder is SingWithViewHolder -> {
                // The click handler is replaced on each bind and reads items at the position
                // captured during that bind. It uses !! because a type 2 row always holds the
                // non-null marker song.
                holder.bindClick { _ ->
                    listener.onSingSong(items[position]!!)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Types 0 to 3 map to their own layouts; type 5 and any other value get the loading row.
        return when (viewType) {
            0 -> {
                val inflater = LayoutInflater.from(parent.context)
                val binding = inflater.inflate(R.layout.item_register_song, parent, false)

                val registerListener = object : SongActionListener {
                    override fun onRegisterSong(item: Song) {
                        this@SongListAdapter.listener.onRegisterSong(item)
                    }

                    override fun onSingSong(song: Song) {
                        this@SongListAdapter.listener.onSingSong(song)
                    }
                }

                RegisterSongViewHolder(binding, registerListener)
            }
            1 -> {
                val inflater = LayoutInflater.from(parent.context)
                val binding = inflater.inflate(R.layout.item_register_song_youtube, parent, false)

                val youtubeListener = object : SongActionListener {
                    override fun onSingSong(song: Song) {
                        this@SongListAdapter.listener.onSingSong(song)
                    }

                    override fun onRegisterSong(song: Song) {
                        this@SongListAdapter.listener.onRegisterSong(song)
                    }
                }
                RegisterSongYoutubeViewHolder(binding, youtubeListener)
            }
            2 -> {
                val inflater = LayoutInflater.from(parent.context)
                val binding = inflater.inflate(R.layout.item_singwith_casy, parent, false)
                SingWithViewHolder(binding)
            }
            3 -> {
                val inflater = LayoutInflater.from(parent.context)
                val binding = inflater.inflate(R.layout.item_semi_recorded_liveroom, null)
                val semiListener = object : SongActionListener {
                    override fun onRegisterSong(item: Song?) {}
                    // Register actions from semi rows are dropped here; only sing reaches the
                    // adapter's listener.
                    override fun onSingSong(song: Song?) {
                        this@SongListAdapter.listener.onSingSong(song)
                    }
                }
                val semiHolder = SemiRecordedRoomViewHolder(
                    binding,
                    semiListener
                )
                // Storing the holder as the view's tag lets code that holds only the view get back
                // to its holder.
                binding.tag = semiHolder
                semiHolder
            }
            else -> {
                val inflater = LayoutInflater.from(parent.context)
                val binding = inflater.inflate(R.layout.item_loading, parent, false)
                LoadingHolder(binding)
            }
        }
    }

    /**
     * Applies only to later addSongs and replaceSongs calls; the list is not changed or refreshed
     * here.
     */
    fun setPlaceholderEnabled(placeholderEnabled: Boolean) {
        this.placeholderEnabled = placeholderEnabled
    }

}
