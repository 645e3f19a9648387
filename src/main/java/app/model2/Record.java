/*
 * Holds one recorded performance and everything the app shows or sends about it. parseFrom fills
 * it from server JSON, and readFrom and writeTo carry part of those fields in a length-wrapped
 * binary block. Cover images are loaded with fallback. showCover rebuilds the candidate URL list,
 * and loadImage tries the candidate at imageRetryCount. ImageLoadListener advances that counter on
 * failure, and RetryRunnable calls loadImage again, so each failure moves to the next candidate
 * until the list runs out and the callback receives null. The remaining methods derive points,
 * paid status, selfie paths and effect flags from the parsed fields.
 */
package app.model2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import android.widget.ImageView;

import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.R;

import app.json.SafeJsonObject;
import app.image.CaptionCallback;
import app.net.S3Uploader;
import v9.AppConfig;
import app.storage.MediaCache;
import app.util2.AppHelper;
import app.util2.DataReader;
import app.util2.FileUtils;
import app.util2.HttpResponse;
import app.duet.DuetInfo;

import java.util.ArrayList;
import java.util.Vector;

public class Record extends BaseModel {

	public double startToAudio, duration, price;
	public long registeredId, playCount, likeCount, shareCount, commentCount, newDuets, exPoint;
    public double exPointFactor;
	public long factorExpireTime, fbLikes;
	public boolean fbLikesEnabled;
	public UserProfile recorder;
	public String name, url, editEffect, caption;
	public int security;
    public static int defaultSecurityLevel = 1;
    /**
     * isPublic compares security against this level.
     */
    public static int publicSecurityLevel = 0;
	public Song song;
	public long audioTime, totalPoints = 0;
    public boolean isLoaded = false;
	public long masterId;
	public String masterUrl, masterEffect;
	public Record masterRecord;
    /**
     * Rebuilt by collectImageUrls on every showCover; loadImage indexes into it, so it must have
     * been collected before any load.
     */
    Vector<String> imageUrls;
    /**
     * Index of the next cover candidate to try; only failed loads advance it and it is not reset
     * here, so a later showCover resumes after the last failure.
     */
    int imageRetryCount = 0;
    public float speed, scale, volume, loudness;
	/**
	 * cachedImageUrl is set by ImageLoadListener once a cover loads; showCover then reports it
	 * directly without loading again.
	 */
	public String dm, thumbnail, cachedImageUrl, fallbackUrl;
	public boolean isMaster, isPinned;
	public float pitch;
	public String selfieUrl;
	public float selfieStart;
	public UserProfile featUser;
	public String selfieThumbnail, mixedAudioUrl, mixedThumbUrl, thumbnailAlt, localPath;
	public String cachedSelfieUrl;
    public ArrayList<UserProfile> featUsers;
	public boolean isMixedAudio, isVoteEnabled;
	public int point, pointVoted, type6, buffPresentId, freeLevel;

	public boolean isFavorite;
	/** Set when the server says the user bought this paid record or song. */
	public boolean hasVipAccess;

	public Record(){
        isFavorite = false;
	}

	/**
	 * Only the id is set; song and the other fields keep their defaults until the record is parsed
	 * or read.
	 */
	public static Record fromId(long _id){
		Record r = new Record();
		r.setId(_id);
		
		return r;
	}

	/**
	 * If index is within the candidate list, the image loads through Glide with a placeholder and
	 * center crop, and the listener handles retry or success. Past the end, the callback receives
	 * null and the view is left alone; for example, with 3 candidates an index of 3 ends the
	 * chain.
	 */
	final void loadImage(int index, final CaptionCallback captionCallback, final ImageView view) {

		if (index < imageUrls.size()) {
			RequestOptions options = new RequestOptions();
			options.placeholder(R.drawable.song_cover_default3x);
			options.centerCrop();

			Glide.with(BaseApplication.getInstance())
					.load(imageUrls.get(index))
					.listener(new ImageLoadListener(this, captionCallback, view, index))
					.apply(options)
					.into(view);
		} else {
			if (captionCallback != null)
				captionCallback.onResult(null);
		}
	}

	@Override
	public boolean isValid() {
		// song must already be set because it is dereferenced; the record is valid when the song
		// has a non-empty source or a positive id.
		String songSource  = this.song.source;
		return (songSource != null && songSource.length() > 0) || song.getId() > 0;
	}

	@Override
	public boolean readFrom(DataReader r) {

		// Every field below is read from the inner block in exactly the order writeTo writes it; a
		// missing block returns false with nothing changed.
		DataReader rs = r.readBlock();
		if(rs == null)
			return false;

		super.readFrom(rs);

		setId(rs.readLong());
		name = rs.readString();
		url = rs.readString();
		editEffect = rs.readString();
		caption = rs.readString();
		security = rs.readInt();
		registeredId = rs.readLong();
		duration = rs.readDouble();

		// Recorder
		if(rs.readBoolean()){
			UserProfile profile = new UserProfile();
			profile.readFrom(rs);
			this.recorder = profile;
		}

		// Song
		if(rs.readBoolean()){
			Song readSong = new Song();
			readSong.readFrom(rs);
			this.song = readSong;
		}

		// Play count
		playCount = rs.readLong();

		// Like Count
		likeCount = rs.readLong();

		// Share count
		shareCount = rs.readLong();

		// Comment
		commentCount = rs.readLong();

		// New Duets
		newDuets = rs.readLong();

		startToAudio = rs.readDouble();

		isMixedAudio = rs.readBoolean();

		audioTime = rs.readLong();

		exPoint = rs.readLong();

		isVoteEnabled = rs.readBoolean();

		pointVoted = rs.readInt();

		return true;
	}

	@Override
	public void writeTo(HttpResponse r) {

		// Fields are written into a separate response first, then appended as one block at the
		// end, matching the readBlock in readFrom.
		HttpResponse rs = new HttpResponse(10000);

		super.writeTo(rs);

		rs.writeLong(getId());
		rs.writeString(name);
		rs.writeString(url);
		rs.writeString(editEffect);
		rs.writeString(caption);
		rs.writeInt(security);
		rs.writeLong(registeredId);
		rs.writeDouble(duration);

		// Recorder
		if(recorder != null){
			rs.writeBoolean(true);
			recorder.writeTo(rs);
		}else
			rs.writeBoolean(false);

		// Song
		if(song != null){
			rs.writeBoolean(true);
			song.writeTo(rs);
		}else
			rs.writeBoolean(false);

		// Play count
		rs.writeLong(playCount);

		// Like Count
		rs.writeLong(likeCount);

		// Share count
		rs.writeLong(shareCount);

		// Comment count
		rs.writeLong(commentCount);

		// New Duets
		rs.writeLong(newDuets);

		rs.writeDouble(startToAudio);

		rs.writeBoolean(isMixedAudio);

		rs.writeLong(audioTime);

		rs.writeLong(exPoint);

		rs.writeBoolean(isVoteEnabled);

		rs.writeInt(pointVoted);

		r.writeBlock(rs);
	}
	
	@Override
	public void parseFrom(SafeJsonObject source) {

		// The id is read first because copying the source JSON into this record happens only for a
		// positive id.
		this.setId(source.readLong("ID"));

        if (this.getId() > 0) {
            // This record's own JSON is first stamped with its current editEffect, security and
            // type, then passed to copyFrom along with the source.
            normalizeFields().copyFrom(source);
        }

		this.name = source.readString("Name");
		source.hasValue("Edit_Effect");
		this.url = source.readString("Url");
		this.editEffect = source.readText("Edit_Effect");
		this.caption = source.readText("Caption");
		this.security = source.readInt("Security");
		this.registeredId = source.readLong("Registered_ID");
		this.duration = source.readDouble("Duration");

		if (source.hasValue("Recorder")) {
			UserProfile user = new UserProfile();
			user.parseFrom(source.readObject("Recorder"));
			this.recorder = user;
		} else {
			this.recorder = null;
		}

        // A fresh Song is built even when the key is missing and is assigned to song only near the
        // end, so after parseFrom song is non-null and the master record can share it.
        Song _song = new Song();
		if (source.hasValue("Song"))
			_song.parseFrom(source.readObject("Song"));

		// Play is optional; when it is absent, playCount keeps its previous value.
		if (source.hasValue("Play"))
			this.playCount = source.readLong("Play");

		this.likeCount = source.readLong("Like");
		this.shareCount = source.readInt("Share");
		this.commentCount = source.readInt("Comments");
		this.newDuets = source.readLong("New_Duets");
		this.startToAudio = source.readDouble("Start_To_Audio");
		this.isMixedAudio = source.readFlag("Mixed_Audio");
		this.point = source.readInt("Point");
        this.exPoint = source.readLong("Ex_Point");
		this.exPointFactor = source.readDouble("Factor_Ex_Point");
		// The parsed expiry is compared with the current time in seconds in currentPointFactor.
		factorExpireTime = parseDate(source.readString("Factor_Expire"));
		this.buffPresentId = source.readInt("Buff_Present_ID");
		this.fbLikesEnabled = source.readFlag("Fb_Likes_Enable");
		this.fbLikes = source.readLong("Fb_Likes");

		// These optional keys keep the previous values when absent.
		if(source.hasValue("Is_Vote_Enable"))
			this.isVoteEnabled = source.readFlag("Is_Vote_Enable");
		if(source.hasValue("Point_Voted"))
			this.pointVoted = source.readInt("Point_Voted");

		if(source.hasValue("Is_Master"))
			this.isMaster = source.readFlag("Is_Master");

		if(source.hasValue("Feat_User")){

			SafeJsonObject aData = source.readObject("Feat_User");
			UserProfile aUser = new UserProfile();
			aUser.parseFrom(aData);

			// Only a valid parsed user replaces featUser; an invalid one leaves the earlier value
			// in place.
			if(aUser.isValid())
				this.featUser = aUser;
		}

		if (source.hasValue("Master_ID")) {
			this.masterId = source.readLong("Master_ID");
			// The master copies come from the master record carried in this same response, else
			// from this record's own url and editEffect, read above (a master is joined as itself).
			SafeJsonObject masterData = source.hasValue("Master_Record") ? source.readObject("Master_Record") : null;
			this.masterUrl = masterData != null ? masterData.readString("Url") : this.url;
            this.masterEffect = masterData != null ? masterData.readText("Edit_Effect") : this.editEffect;
		} else {
			// Without Master_ID only masterId is cleared; masterUrl and masterEffect keep any
			// earlier values.
			this.masterId = 0;
		}

		if(source.hasValue("dm")){
			this.dm = source.readString("dm");
		}

		this.selfieUrl = source.readString("Selfie_Url");
		this.selfieStart = source.readFloat("Start_Selfie");
		this.selfieThumbnail = source.readString("Selfie_Thumbnail");
		this.mixedAudioUrl = source.readString("Mixed_Audio_Url");
		this.mixedThumbUrl = source.readString("Mixed_Thumb_Url");
		this.thumbnail = source.readString("Thumbnail");
		// A record counts as pinned when Pin_Idx is positive.
		this.isPinned = source.readInt("Pin_Idx") > 0;
		this.price = source.readDouble("Price");
		this.freeLevel = source.readInt("Free_Level");

		// Empty strings become null here, because hasSelfie and collectImageUrls test these fields
		// against null or emptiness.
		if(AppHelper.isEmptyOrNull(this.selfieUrl))
			this.selfieUrl = null;

		if(AppHelper.isEmptyOrNull(this.selfieThumbnail))
			this.selfieThumbnail = null;

		if(AppHelper.isEmptyOrNull(this.mixedAudioUrl))
			this.mixedAudioUrl = null;

		if(AppHelper.isEmptyOrNull(this.mixedThumbUrl))
			this.mixedThumbUrl = null;

		if(AppHelper.isEmptyOrNull(this.thumbnail))
			this.thumbnail = null;

        // audioTime is set only when Time is present; otherwise the previous value stays.
        String dateString = source.readText("Time");
        if(dateString != null)
			audioTime = AppHelper.parseGmtDateToSeconds(dateString);

        song = _song;

		// The master record is parsed recursively and kept only when its id is positive. It then
		// gets this record's song and, as its recorder, this record's featUser.
		if(source.hasValue("Master_Record")){
			SafeJsonObject data = source.readObject("Master_Record");

			if(data != null){
				Record r = new Record();
				r.parseFrom(data);

                if (r.getId() > 0) {
                    r.song = song;
                    r.recorder = featUser;
                    masterRecord = r;
                }
			}
		}

        // Recomputed last because it depends on exPoint, isVoteEnabled and pointVoted, all set
        // above.
        updateTotalPoints();
	}

	public boolean isPublic(){
        return this.security == publicSecurityLevel;
	}

    public boolean isSamePerformance(Record r) {
        // instanceof also rejects null. Ids must be equal and positive, so two records with id 0
        // do not match.
        return r instanceof Record && getId() > 0 && getId() == r.getId();
    }

    public boolean isTypeZero() {
        return type6 == 0;
    }

    public boolean isTypeOne() {
        return type6 == 1;
    }

    public boolean isTypeTwo() {
        return type6 == 2;
    }

	/**
	 * The boost applies only when the factor exceeds 1 and the expiry lies in the future. For
	 * example, a factor of 2 expiring in 100 s gives 2, and after expiry it gives 1.
	 */
	public double currentPointFactor() {
		if (exPointFactor > 1 && factorExpireTime > 0) {
			if (factorExpireTime > System.currentTimeMillis() / 1000) {
				return exPointFactor;
			}
		}
		return 1;
	}

	public boolean hasFeatUser(){
        return featUser != null;
	}
	
	public boolean hasSelfie(){
        return !AppHelper.isEmptyOrNull(selfieUrl);
	}

	@Override
	public Record clone(){
		Record clone = new Record();
		clone.parseFrom(this);

		clone.setId(getId());
		clone.caption = this.caption;
		clone.commentCount = this.commentCount;
		clone.newDuets = this.newDuets;
		clone.playCount = this.playCount;
		clone.shareCount = this.shareCount;
		clone.likeCount = this.likeCount;
		clone.audioTime = this.audioTime;
		clone.duration = this.duration;
		clone.editEffect = this.editEffect;
		clone.name = this.name;
		clone.type = this.type;
		clone.recorder = this.recorder;
		clone.security = this.security;
		clone.song = this.song;
		clone.url = this.url;
		clone.registeredId = this.registeredId;
		clone.featUser = this.featUser;
		clone.isMaster = this.isMaster;

		clone.masterId = this.masterId;
		clone.masterRecord = this.masterRecord;
		clone.masterUrl = this.masterUrl;
		clone.masterEffect = this.masterEffect;

        clone.dm = this.dm;
		clone.type6 = this.type6;

        clone.isPinned = this.isPinned;
        clone.price = this.price;
        clone.freeLevel = this.freeLevel;

        // scale is taken from the master effect. If there is no effect, or the result is 0 or
        // less, it defaults to 0.5; for example, a null masterEffect gives 0, so 0.5.
        if (this.masterEffect != null) {
            clone.scale = new DuetInfo(this.masterEffect).getScale();
        }

        if (clone.scale <= 0) {
            clone.scale = 0.5f;
        }

        clone.speed = this.speed;
        clone.exPoint = this.exPoint;

        clone.featUsers = this.featUsers;

        clone.selfieUrl = this.selfieUrl;
        clone.selfieStart = this.selfieStart;

		clone.isLoaded = this.isLoaded;
		clone.buffPresentId = this.buffPresentId;

		return clone;
	}

	/**
	 * Paid if this record's price is positive, or the master record's price is. Otherwise a
	 * non-master record follows its song's paid flag, which needs song set, and a master with no
	 * price is free.
	 */
	public boolean isPaidContent() {
        if (price > 0) {
            return true;
        } else if (masterRecord != null && masterRecord.price > 0) {
            return true;
        } else if (!isMaster) {
            return song.isPaid();
        }

        return false;
	}

	/**
	 * True only when the current user's experience level is above freeLevel; for example, level 5
	 * against freeLevel 3 gives true, and equal levels give false.
	 */
	public boolean exceedsFreeLevel() {
		UserProfile user = AppConfig.getCurrentProfile().user;
        return user.getExpLevel() > freeLevel;
	}

	/**
	 * Reads the soundcard flag from the master effect JSON, defaulting to false; a null effect
	 * also gives false.
	 */
	public boolean isSoundcardTag() {
	    if (masterEffect != null) {
	        return SafeJsonObject.fromJsonString(masterEffect).readFlagOr("soundcard", false);
        }
        return false;
	}

	/**
	 * Lookup order: the cached local file if it still exists, then a path from MediaCache, then
	 * the remote selfie URL.
	 */
	public String resolveSelfieUrl() {
	    if (cachedSelfieUrl != null && FileUtils.exists(cachedSelfieUrl)) {
	        return cachedSelfieUrl;
        } else {
            String path = MediaCache.findCachedPathAbove(selfieUrl, MediaCache.maxBufferSize);
            if (path != null) {
                return path;
            } else {
                return selfieUrl;
            }
        }
    }

	/**
	 * Only the file is deleted; cachedSelfieUrl keeps its value, and resolveSelfieUrl skips it
	 * once the file is gone because it checks the file exists.
	 */
	public void deleteSelfie() {
		if (cachedSelfieUrl != null) {
			FileUtils.delete(cachedSelfieUrl);
		}
	}


	public boolean isSoundcardEdit() {
		if (editEffect != null) {
			return SafeJsonObject.fromJsonString(editEffect).readFlagOr("soundcard", false);
		}
		return false;
	}

	public String semiRawPath() {
		return AppConfig.dataDir + "/semi.raw";
	}

	/**
	 * Any Throwable while reading editEffect as JSON is caught and treated as not a singer.
	 */
	public boolean isSinger() {
		try {
			return new SafeJsonObject(editEffect).readFlag("singer");
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Writes into this record's own JSON and returns the record itself, which is why parseFrom can
	 * call copyFrom on the result.
	 */
	public SafeJsonObject normalizeFields() {
		SafeJsonObject o = this;
		o.putSafe(editEffect, "Edit_Effect");
		o.putInt(security, "Security");
		o.putInt(type, BaseModel.typeKey);
		return o;
	}

	public void updateTotalPoints() {
        // For example, exPoint 120 with voting enabled and pointVoted 30 gives 150; with voting
        // disabled it gives 120.
        totalPoints = exPoint + (isVoteEnabled ? pointVoted : 0);
    }

	public String buildAudioUrl(){
		// Builds the URL from the record folder and the id as an int. It returns null when the
		// result already equals url, ignoring case, so callers get an alternative only when it
		// differs.
		String _url = String.format("https://storage-one.example/%s/%d.m4a", S3Uploader.recordFolder, (int)this.getId());
		if(!_url.equalsIgnoreCase(this.url)){
			return _url;
		}

		return null;
	}

	public String buildVnAudioUrl(){
		// Same rule as buildAudioUrl, using the second storage host.
		String _url = String.format("https://storage-two.example/%s/%d.m4a", S3Uploader.recordFolder, (int)this.getId());
		if(!_url.equalsIgnoreCase(this.url)){
			return _url;
		}

		return null;
	}

	/**
	 * A known cachedImageUrl is reported to the callback at once. Otherwise loading starts at
	 * imageRetryCount, and the result arrives later through the callback. The return value is
	 * cachedImageUrl as it stands on return, which stays null while a first load is pending.
	 */
	public String showCover(final CaptionCallback captionCallback, final ImageView view) {
		this.collectImageUrls();
		if (cachedImageUrl != null) {
			if (captionCallback != null)
				captionCallback.onResult(cachedImageUrl);
		} else if (imageUrls.size() > 0) {
			this.loadImage(imageRetryCount, captionCallback, view);
		} else {
			// With no candidates, only a song of sourceType 2 gets the default image; for other
			// types neither the view nor the callback is touched.
			if(song.sourceType == 2)
				view.setImageResource(R.mipmap.defaultmp3_ip6_feed);
		}

		return cachedImageUrl;
	}

	/**
	 * The candidate order is the fallback order: record thumbnail, song thumbnail when non-empty,
	 * mixed thumbnail, then recorder avatar. song must be non-null here.
	 */
	public Vector<String> collectImageUrls(){
		imageUrls = new Vector<>();
		if (thumbnail != null) {
			imageUrls.add(thumbnail);
		}

		if (song.thumbnail != null && song.thumbnail.length() > 0) {
			imageUrls.add(song.thumbnail);
		}
        if (mixedThumbUrl != null) {
            imageUrls.add(mixedThumbUrl);
        }

        if (recorder != null && recorder.getAvatar() != null) {
            imageUrls.add(recorder.getAvatar());
        }

        return imageUrls;
	}

}
