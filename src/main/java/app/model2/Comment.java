/*
 * Holds one comment with its replies, author and commented record. parseFrom fills it from a
 * server JSON object, and readFrom and writeTo move it through a versioned binary stream. The
 * binary layout is a version int (1), then id, text, like and reply counts, parent id, time, the
 * hasSubComments flag and public user id. After that come three presence flags, each followed by
 * an optional record, a reply list (count, then each reply) and a user. Replies use the same three
 * methods recursively, so nesting goes as deep as the data. readFrom and writeTo must keep exactly
 * the same field order.
 */
package app.model2;

import app.json.SafeJsonObject;
import app.util2.DataReader;
import app.util2.HttpResponse;

import java.util.ArrayList;

public class Comment extends BaseModel {

	public String text;
	public Record record;
    public long likeCount, subCommentCount, parentId, time, publicUserId;
    public ArrayList<Comment> subComments;
    public boolean hasSubComments;
	public UserProfile user;

    @Override
    public boolean isValid() {
        // A comment counts as valid only with a positive id and an attached record that is itself
        // valid, so a comment read without a record is rejected.
        return getId() > 0 && record != null && record.isValid();
	}

    @Override
    public boolean readFrom(DataReader r) {

        // Only layout version 1 is understood; for any other value readFrom stops after the
        // version int and returns false, leaving every field as it was.
        int version = r.readInt();
        if(version == 1){
            setId(r.readLong());
            text = r.readString();
            likeCount = r.readInt();
            subCommentCount = r.readInt();
            parentId = r.readLong();
            time = r.readLong();
            hasSubComments = r.readBoolean();
            publicUserId = r.readLong();

            if(r.readBoolean()){
                record = new Record();
                record.readFrom(r);
            }

            if(r.readBoolean()){
                int aLen = r.readInt();
                // The list is created only when null, so reading into a comment that already holds
                // replies appends to them rather than replacing them.
                if(subComments == null)
                    subComments = new ArrayList<>(aLen);

                for(int i = 0; i < aLen; i++){
                    Comment reply = new Comment();
                    reply.readFrom(r);
                    subComments.add(reply);
                }
            }

            if(r.readBoolean()){
                // An existing user object is reused and overwritten in place.
                if(user == null)
                    user = new UserProfile();

               user.readFrom(r);
            }

            return true;
        }

        return false;
    }

    @Override
    public void writeTo(HttpResponse r) {

        // The leading 1 is the version tag that readFrom checks before reading anything else.
        r.writeInt(1);
        r.writeLong(getId());

        r.writeString(text);
        // The counts are held as longs but written as 32-bit ints, matching the readInt calls in
        // readFrom.
        r.writeInt((int)this.likeCount);
        r.writeInt((int)this.subCommentCount);
        r.writeLong(parentId);
        r.writeLong(time);
        r.writeBoolean(hasSubComments);
        r.writeLong(publicUserId);

        if(record != null){
            r.writeBoolean(true);
            record.writeTo(r);
        }else{
            r.writeBoolean(false);
        }

        // A null list writes only a false flag, while an empty list writes true followed by a
        // count of 0.
        if(subComments != null){
            r.writeBoolean(true);
            r.writeInt(subComments.size());
            for(Comment item : subComments){
                item.writeTo(r);
            }

        }else{
            r.writeBoolean(false);
        }

        if(user != null){
            r.writeBoolean(true);
            user.writeTo(r);
        }else{
            r.writeBoolean(false);
        }
    }

    @Override
    public void parseFrom(SafeJsonObject json) {

        super.parseFrom(json);

		setId(json.readLong("ID"));
		text = json.readText("Comment");
		// Text is trimmed only when present; a missing Comment key leaves text as whatever
		// readText returned.
		if(text != null)
			text = text.trim();

		if(json.hasValue("Record")){
			SafeJsonObject recordData = json.readObject("Record");
			Record record = new Record();
			record.parseFrom(recordData);
			this.record = record;
		}

		likeCount = json.readLong("Like");
        subCommentCount = json.readLong("Count_Sub_Comment");
		type = json.readInt("Comment_Type");

		// Without Parent_ID the parent is 0, which makes isSubComment return false.
		if(json.hasValue("Parent_ID"))
			parentId = json.readLong("Parent_ID");
		else
			parentId = 0;

        // Time is parsed only when the key is present; otherwise time keeps its previous value.
        String timeString = json.readText("Time");
        if(timeString != null)
            time = parseDate(timeString);

        // hasSubComments becomes true whenever the key exists, even for an empty array; when the
        // key is absent, both the list and the flag keep their earlier values.
        if(json.hasValue("Sub_Comments")){
            ArrayList<SafeJsonObject> datas = json.readObjectArray("Sub_Comments");

            ArrayList<Comment> cts = new ArrayList<>();
            for(SafeJsonObject dataObj : datas){
                Comment ct = new Comment();
                ct.parseFrom(dataObj);
                cts.add(ct);
            }

            this.subComments = cts;
            hasSubComments = true;
        }

        if(json.hasValue("Public_User_ID"))
            publicUserId = json.readLong("Public_User_ID");
        else
            publicUserId = 0;

        // A missing User key still gives an empty UserProfile rather than null, so a later writeTo
        // writes a user entry.
        if(json.hasValue("User")){
            SafeJsonObject inner = json.readObject("User");
            UserProfile profile = new UserProfile();
            profile.parseFrom(inner);
            user = profile;

        }else
            user = new UserProfile();

	}
	
	/**
	 * A reply is recognised by a positive parent id; top-level comments have 0.
	 */
	public boolean isSubComment(){
		return parentId > 0;
	}
}
