package app.zalsatra

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model2.Song
import app.util.TimeFormatter
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.tortefen.mykara.R

/**
 * Row of a catalogue song: name, singer and length; tapping the row opens the song, the sing
 * button picks it.
 */
class RegisterSongViewHolder(view: View, private val listener: SongActionListener) : RecyclerView.ViewHolder(view) {

    fun bind(song: Song?) {
        if (song == null) return
        itemView.findViewById<TextView>(R.id.tv_song_name)?.text = song.name
        itemView.findViewById<TextView>(R.id.tv_singer)?.text = song.artist?.name ?: ""
        itemView.findViewById<TextView>(R.id.tv_duration)?.text = TimeFormatter.formatDuration(song.duration)
        itemView.setOnClickListener { listener.onRegisterSong(song) }
        itemView.findViewById<View>(R.id.btn_sing)?.setOnClickListener { listener.onSingSong(song) }
    }
}

/**
 * Row of a YouTube song: thumbnail, title and channel; tapping opens it, the sing button picks it.
 */
class RegisterSongYoutubeViewHolder(view: View, private val listener: SongActionListener) : RecyclerView.ViewHolder(view) {

    fun bind(song: Song?) {
        if (song == null) return
        itemView.findViewById<TextView>(R.id.tv_song_name)?.text = song.name
        itemView.findViewById<TextView>(R.id.tv_singer)?.text = song.artist?.name ?: ""
        val thumb = itemView.findViewById<ImageView>(R.id.img_thumbnail)
        if (thumb != null) {
            Glide.with(itemView.context).load(song.getThumbnail())
                .apply(RequestOptions.centerCropTransform())
                .into(thumb)
        }
        itemView.setOnClickListener { listener.onRegisterSong(song) }
        itemView.findViewById<View>(R.id.btn_sing)?.setOnClickListener { listener.onSingSong(song) }
    }
}

/**
 * Row of a recording open for joining (a semi song): song name and who recorded it; the sing
 * button picks it.
 */
class SemiRecordedRoomViewHolder(view: View, private val listener: SongActionListener) : RecyclerView.ViewHolder(view) {

    fun bind(song: Song?) {
        if (song == null) return
        itemView.findViewById<TextView>(R.id.tv_song_name)?.text = song.name
        itemView.findViewById<TextView>(R.id.tv_singer)?.text = song.uploader?.username ?: (song.artist?.name ?: "")
        itemView.setOnClickListener { listener.onRegisterSong(song) }
        itemView.findViewById<View>(R.id.btn_sing)?.setOnClickListener { listener.onSingSong(song) }
    }
}
