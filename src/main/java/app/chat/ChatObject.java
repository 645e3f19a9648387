/*
 * Keeps one chat conversation in sync with a Firebase Realtime Database node, leaving to
 * subclasses the node, the local history and what to do on load or receipt. Outgoing text goes
 * sendText, then sendMessage, then sendToServer, which pushes under getDatabaseRef() and on
 * success writes a summary for both users under user_conversation. Incoming messages come from
 * childListener (live, last 40 by key) or loadRecent and loadHistory (one read), are parsed by
 * snapshotToMessage and are merged into the history from currentMessages(). The conversation
 * record must be set before init or any send, because keys and the history are derived from it,
 * and registered listeners are told after each change.
 */
package app.chat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.greenrobot.eventbus.EventBus;

import app.event.ValueHolder;
import app.json.SafeJsonObject;
import app.json.Translator;
import app.util2.AppHelper;
import v9.AppConfig;
import app.callbacks.ResultCallback;
import app.callbacks.StatusCallback;
import app.model2.UserProfile;
import app.model2.ActivityStore;

public abstract class ChatObject {
    /**
     * Listeners called by notifyListeners; addListener keeps one entry per equal listener.
     */
    Vector<Listener> conversations;
    /**
     * Its peerId and kind give getConversationId, and init keys the local history by its
     * conversation key.
     */
    public HistoryRecord conversation;
    public boolean active=true;
    /**
     * Local history created in init; its syncToken is the marker read by updateLastSeen and
     * isBeforeLastSeen.
     */
    ConversationHistory messages;
    /**
     * Node that valueListener is attached to; stopListening detaches it and clears this field.
     */
    com.google.firebase.database.DatabaseReference listenedRef;

    public ChatObject(){
        AppHelper.logError("ChatObject created");
    }
    /**
     * Local key for a conversation: type 0 gives the bare peer id and any other type adds
     * "group_", so peer 42 gives "42" for type 0 and "group_42" for type 1. RecentsList and
     * onMessageAdded look up recents records by this key, not by keyOf.
     */
    public static String conversationKey(long peerId, int conversationType) {
        if (conversationType == 0) {
            return peerId+"";
        } else {
            return "group_" + peerId;
        }
    }
    /**
     * Builds a message from one database child, or returns null if the snapshot does not exist or
     * any read throws, for example a missing sender_id (null dereference) or a non-numeric one
     * (parseInt), since every Throwable is caught here.
     */
    public static ChatMessage snapshotToMessage(String conversationId,com.google.firebase.database.DataSnapshot snap){
        ChatMessage msg=null;

        try {
            if(snap.exists()) {
                double time =NtpClock.getDouble(snap, "time");
                String txt = (String) snap.child("txt_data").getValue();


                int type = NtpClock.getInt(snap, "type");
                int hiddenMe = NtpClock.getInt(snap, "my_message_hidden");
                int hiddenOther = NtpClock.getInt(snap, "user_message_hidden");
                int reject_conversation = NtpClock.getInt(snap, "user_read_conversation");

                String senderID = snap.child("sender_id").getValue().toString();
                String message_id = snap.getKey();
                int conversation_type=0;
                // A key such as "group_7" marks a group message (type 1); any other key stays
                // one-to-one (type 0).
                if(conversationId.contains("group_")){
                    conversation_type=1;
                }

                msg = ConversationHistory.createMessage(time,txt,type,Integer.parseInt(senderID));
                // restoreFrom copies the whole stored map, then the setters that follow override
                // the id, status, type, hidden flags, key and read state with the values read
                // above.
                msg.restoreFrom(SafeJsonObject.fromObjectMap((HashMap<String, Object>)snap.getValue()));
                msg.setMessageId(message_id);
                msg.setStatus(1);
                msg.setConversationType(conversation_type);
                msg.setMyHidden(hiddenMe);
                msg.setUserHidden(hiddenOther);
                msg.conversationKey=conversationId;
                msg.read=true;
                msg.setMyHidden(hiddenMe);
                msg.setUserHidden(hiddenOther);
                // The stored int is narrowed to a byte, so only its low 8 bits are kept.
                msg.direction=(byte)reject_conversation;

                return msg;
            }
        }catch(Throwable e){
            e.printStackTrace();
        }
        return msg;
    }
    /**
     * Lighter parse of a stored map holding time, text, type and sender only; returns null for a
     * null map or when reading or parseInt throws before the message is built. The result is
     * always status 1 and read.
     */
    public static ChatMessage mapToMessage(String conversationId, SafeJsonObject map){
        ChatMessage msg=null;
        if(map==null)
            return null;
        try {
                double time =map.readDouble("time");
                String txt = map.readText("txt_data");


                int type = map.readInt("type");
                String senderID = map.readText("sender_id");

                msg = ConversationHistory.createMessage(time,txt,type,Integer.parseInt(senderID));
                msg.status=1;
                msg.conversationKey=conversationId;
                msg.read=true;
        }catch(Throwable e){
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * Builds a one-line preview of a message. Only in a group and with a positive sender id is a
     * name prefixed: a translated label for the current user, or the username from ActivityStore
     * when the profile is found.
     */
    public static String describeMessage(boolean group, ChatMessage chatMessage){
        String who=null;
        long senderId=chatMessage.getSenderUserId();
        UserProfile profile= ActivityStore.findById(senderId);
        if(group&senderId>0) {
            if (AppConfig.getCurrentProfile().user.getId() == senderId) {
                who = Translator.getInstance().translateWithDirection("Bạn",true);
            } else if (AppConfig.getCurrentProfile().user.getId() != senderId) {
                if(profile!=null)
                    who = profile.username == null ? null : profile.username;
            }
        }


        String msg="";
        int type=chatMessage.getType();
        // Hidden messages show a translated placeholder instead of their content.
        if(chatMessage.isHidden()){
            msg= Translator.getInstance().translate("deleted message");
        } else {
            // Type 0 shows the text; types 1 to 4 show a translated phrase each; any other type
            // leaves the preview empty.
            switch (type) {
                case 0:
                    msg = String.format("%s", chatMessage.getText());
                    break;
                case 3:
                    msg = Translator.getInstance().translateWithDirection("vừa gửi một audio",true);
                    break;
                case 1:
                    msg = Translator.getInstance().translateWithDirection("vừa gửi một ảnh",true);
                    break;
                case 2:
                    msg = Translator.getInstance().translateWithDirection("vừa gửi một video",true);
                    break;
                case 4:
                    msg = Translator.getInstance().translateWithDirection("vừa gửi một bản thu",true);
                    break;
            }
        }
        // For example, group sender "an" with text "hi" gives "an: hi"; with no name only "hi" is
        // returned.
        if(who!=null)
            return who+": "+msg;
        return msg;
    }

    /**
     * Database-side id for a conversation: type 0 combines the current user's id with the peer id
     * through ChatConversation.conversationKey, other types give "group_<peerId>".
     * getConversationId and snapshot parsing use this form.
     */
    public static String keyOf(long peerId,int conversationType) {
        if (conversationType == 0) {
            return ChatConversation.conversationKey(FirebaseChatService.getInstance().getCurrentUserIdString(),peerId+"");
        } else {
            return String.format("group_%d", peerId);
        }
    }

    /**
     * Sends the message to the server and records it as the conversation's last message.
     */
    public void sendMessage(ChatMessage chatMessage) {

        try {
            // The conversation's lastMessage is set on every callback, whatever status
            // sendToServer passes.
            sendToServer(chatMessage, new ResultCallback() {
                @Override
                public void onResult(Object caller, int status, Object data) {
                    conversation.lastMessage =chatMessage;
                }
            });
        }catch (Throwable e) {
            e.printStackTrace();
        }
    }
    /**
     * Writes a type 200 message from the current user with the given subType under a new push key.
     * Listeners are notified once as soon as the write is issued and again when it succeeds.
     */
    public void sendNotice(String content,int subType,StatusCallback callback){
        com.google.firebase.database.DatabaseReference conversation =getDatabaseRef().push();
        double currentServerTime=NtpClock.currentServerTime();
        ChatMessage msg= ConversationHistory.createMessage(currentServerTime,content,200, (int) AppConfig.getCurrentProfile().user.getId());
        msg.setMessageId(conversation.getKey());
        msg.setSubType(subType);
        Map map = msg.toMap();
        // The message time is used as the node's priority, both in setValue and in setPriority
        // below.
        conversation.setValue(map,msg.getTime(),new com.google.firebase.database.DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(com.google.firebase.database.DatabaseError error, com.google.firebase.database.DatabaseReference ref) {
                if(error!=null) {
                    AppHelper.logError("sendNoticeMessage "+error);
                    if(callback!=null){
                        callback.onStatus(1, null);
                    }
                }else {
                    notifyListeners(null);
                    if(callback!=null){
                        callback.onStatus(1, null);
                    }
                }
            }
        });
        conversation.setPriority(msg.getTime());
        notifyListeners(null);
    }
    /**
     * Input is trimmed and nothing is sent if it is then empty. The message goes into the local
     * history and is saved with status 0 before the server write, so it shows at once as pending.
     */
    public void sendText(String message) {
        message=message.trim();
        if(AppHelper.isEmptyOrNull(message)){
            return;
        }
        double currentServerTime=NtpClock.currentServerTime();
        ChatMessage msg= ConversationHistory.createMessage(currentServerTime,message,0,FirebaseChatService.getInstance().getCurrentUserId());
        msg.read=false;
        messages.addMessage(msg,false);
        msg.status= 0;
        msg.conversationKey=getConversationId();
        // Needs conversation set, as init does.
        msg.setConversationType(conversation.kind);
        messages.save();

        sendMessage(msg);

    }

    /**
     * push() makes the key on the client, so the message id is known before the write; when
     * childListener later reports the same child, onMessageAdded finds it by key and does not add
     * it twice. Message status is 0 while pending, 1 after success and 3 after failure, while the
     * callback gets 0 for success and 1 for failure. The callback must not be null.
     */
    public void sendToServer(ChatMessage msg,ResultCallback callback){
        com.google.firebase.database.DatabaseReference conversation =getDatabaseRef().push();
        msg.status= 0;
        msg.setMessageId(conversation.getKey());
        final ChatMessage message=msg;
        conversation.setValue(message.toMap(),message.getTime(),new com.google.firebase.database.DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(com.google.firebase.database.DatabaseError error, com.google.firebase.database.DatabaseReference ref) {
                int status=1;
                if(error==null) {
                    status=0;
                    // On success the subclass is told and both users' conversation summaries are
                    // updated.
                    message.status = 1;
                    onMessageReceived(message);
                    saveToBothUsers(message);
                }else{
                    message.status=3;
                }
                notifyListeners(null);
                callback.onResult(null,status,msg);
            }
        });
        conversation.setPriority(msg.getTime());
        // Immediate notify so the pending state is shown before the server answers.
        notifyListeners(null);
    }
    /**
     * Moves syncToken to the id of the last visible message; with no visible message it is left
     * unchanged.
     */
    public void updateLastSeen(){
        ChatMessage msg=messages.findLastVisible();
        if(msg!=null){
            messages.syncToken=msg.getMessageId();
        }
    }
    /**
     * conversation must be set before this is called, because the history is keyed by its
     * conversation key.
     */
    public void init(){
        // Keyed by the conversation record, so conversation must be assigned first; refresh(null)
        // then loads through the subclass.
        messages=new ConversationHistory(conversation.getConversationKey());
        refresh(null);
    }
    public abstract com.google.firebase.database.DatabaseReference getDatabaseRef();
    public abstract HistoryRecord getConversation();
    public abstract boolean isGroup();
    public abstract void saveMessage(ChatMessage chatMessage,boolean show);

    /**
     * The current user's summary is written with enable true; the partner's copy passes false so
     * that their existing enable_user_chat flag is kept (see updateUserConversation).
     */
    public void saveToBothUsers(ChatMessage message){
        updateUserConversation(FirebaseChatService.getInstance().getCurrentUserIdString(), message.getPartnerKey(), message,true);
        updateUserConversation(message.getPartnerKey(), FirebaseChatService.getInstance().getCurrentUserIdString(), message,false);

    }

    /**
     * Turns the node's value into a SafeJsonObject, hands it to onRecordLoaded and posts it on
     * EventBus with code 116. Any exception, including a non-map value, is swallowed.
     */
    com.google.firebase.database.ValueEventListener valueListener =new com.google.firebase.database.ValueEventListener(){

        @Override
        public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
            try{
                Map rawValue=(Map)snapshot.getValue();
                SafeJsonObject map=SafeJsonObject.fromObjectMap(rawValue);
                onRecordLoaded(map);
                EventBus.getDefault().post(new ValueHolder(116,map));
            }catch (Throwable e){

            }
        }

        @Override
        public void onCancelled(com.google.firebase.database.DatabaseError error) {

        }
    };

    /**
     * Only added and changed children are handled; moves, removals and cancellation are ignored.
     * startHistoryListener attaches it.
     */
    com.google.firebase.database.ChildEventListener childListener = new com.google.firebase.database.ChildEventListener() {
        @Override
        public void onChildAdded(com.google.firebase.database.DataSnapshot snapshot, String previousChildName) {
            onMessageAdded(snapshot, previousChildName);
        }

        @Override
        public void onChildChanged(com.google.firebase.database.DataSnapshot snapshot, String previousChildName) {
            onMessageChanged(snapshot,previousChildName);
        }

        @Override
        public void onChildMoved(com.google.firebase.database.DataSnapshot snapshot, String previousChildName) {

        }

        @Override
        public void onCancelled(com.google.firebase.database.DatabaseError error) {

        }

        @Override
        public void onChildRemoved(com.google.firebase.database.DataSnapshot snapshot) {

        }
    };

    /**
     * Merges one live child into the history from currentMessages(); it does nothing when the chat
     * service or the snapshot is missing or the parse fails.
     */
    void onMessageAdded(com.google.firebase.database.DataSnapshot snapshot, String previousChildName){
        if(FirebaseChatService.getInstance()==null)
            return;
        try {
            if(snapshot.exists()) {
                final ChatMessage msg = snapshotToMessage(getConversationId(), snapshot);
                final ConversationHistory messageList = currentMessages();

                if (msg == null) {
                }else{
                    if(messageList==null){

                    }else{
                        // A subType 20 message sent by the current user empties the local list, is
                        // posted with code 100 and is not stored, and listeners are not notified.
                        if(msg.getSubType()== 20&&msg.isMine()){
                            messageList.messages.clear();
                            EventBus.getDefault().post(new ValueHolder(100,msg));
                            return;
                        }
                        // Known ids are not added again; new ones are added unless their type is
                        // above 200, then sorted by time and saved.
                        ChatMessage myExistedMsg = messageList.findByKey(msg.getMessageId());
                        if(myExistedMsg==null){
                            if(msg.getType()>200){
                            }else {
                                messageList.addMessage(msg,false);
                                messageList.sortByTime();
                                messageList.save();
                                String peerKey=conversationKey(conversation.peerId,conversation.kind);
                                // Only incoming text (type 0) becomes the recents record's
                                // lastMessage; own messages and media leave it unchanged.
                                if(msg.getType()==0 && !msg.isMine()) {
                                    HistoryRecord record = FirebaseChatService.getInstance().getChatRecents().findOrCreate(peerKey, false);
                                    if(record!=null) {
                                        record.lastMessage = msg;
                                        FirebaseChatService.getInstance().getChatRecents().save();
                                    }
                                }
                            }
                        }else{
                            if(!myExistedMsg.getMessageId().equals(msg.getMessageId())){
                                myExistedMsg.setMessageId(msg.getMessageId());
                                messageList.save();
                            }
                        }

                    }
                    // In an own conversation, a message not ordered before syncToken moves the
                    // marker forward.
                    if(conversation.isOwn()){
                        if(!isBeforeLastSeen(msg)){
                            updateLastSeen();
                        }
                    }
                    notifyListeners(msg);
                }
            }
        }catch(Throwable e){
            e.printStackTrace();
        }
    }
    /**
     * Copies the changed child onto the stored message with the same id and saves; unknown ids are
     * ignored. If that message is also the conversation's last one (matched by equal time) and it
     * is now hidden, the recents entry is updated, marked read and saved. Code 96 is then posted
     * on EventBus.
     */
    void onMessageChanged(com.google.firebase.database.DataSnapshot snapshot, String previousChildName){
        try {
            if(snapshot.exists()) {
                ChatMessage msg = snapshotToMessage(getConversationId(), snapshot);
                final ChatMessage existedMessage = currentMessages().findByKey(msg.getMessageId());

                if (existedMessage != null) {
                    existedMessage.restoreFrom(msg);
                    currentMessages().save();
                    if(conversation.lastMessage!=null)
                    if(conversation.lastMessage.getTime()==existedMessage.getTime()){
                        if(msg.isHidden()){
                            conversation.lastMessage.restoreFrom(msg);
                            conversation.lastMessage.setStatus(1);
                            conversation.unread=false;
                            FirebaseChatService.getInstance().getChatRecents().save();
                        }
                    }
                    EventBus.getDefault().post(new ValueHolder(96,null));
                }
            }
        }catch(Throwable e){
            e.printStackTrace();
        }
    }
    abstract ConversationHistory currentMessages();
    /**
     * Parses every child of a one-time read in key order, drops unparsable ones, inserts the rest
     * into list in sorted order, reloads it and calls onHistoryLoaded before the callback (status
     * 0 with the list). Any exception reports status 1 with its message instead.
     */
    void loadHistory(ConversationHistory list,com.google.firebase.database.DataSnapshot snap, final ResultCallback callback) {
        try {
            Iterator<com.google.firebase.database.DataSnapshot> iterator = snap.getChildren().iterator();
            final Vector<ChatMessage> tmp = new Vector<>();
            while (iterator.hasNext()) {
                com.google.firebase.database.DataSnapshot child = iterator.next();

                AppHelper.logError("Snapshot: " + child.toString());
                ChatMessage msg = snapshotToMessage(getConversationId(), child);
                if (msg == null) {
                    AppHelper.logError("message is null");
                    continue;
                } else {
                    boolean ok=true;

                    // A type 200, subType 20 message sent by the current user wipes what was
                    // collected before it and is itself dropped: for children A, B, marker, C only
                    // C is inserted.
                    if(msg.getType()==200) {
                        // drop unnecessary messages
                        switch (msg.getSubType()) {
                            case 20:
                                if (msg.isMine()) {
                                    tmp.clear();
                                    ok = false;
                                }
                        }
                    }

                    if(ok) {
                        tmp.add(msg);
                    }
                }
            }
            for (int i = 0; i < tmp.size(); i++) {
                list.insertSorted(tmp.elementAt(i));
            }
            list.reload();
            onHistoryLoaded();
            callback.onResult(null, 0,list);

        }catch(Throwable e){
            e.printStackTrace();
            callback.onResult(null, 1, e.getMessage());
        }
    }
    public abstract void onHistoryLoaded();
    public boolean isDeletable(ChatMessage message){
        return false;
    }
    protected void onRecordLoaded(SafeJsonObject record){

    }
    protected abstract void onMessageReceived(ChatMessage message);
    public abstract void refresh(StatusCallback callback);

    /**
     * Reads user_conversation/myId/partnerId once, then writes back the merged summary with
     * updateChildren, so keys not written here, such as pin_message, stay in place.
     */
    void updateUserConversation(final String myId,String partnerId,ChatMessage lastMessage,boolean enable){
        try {

            com.google.firebase.database.DatabaseReference conversationRef = FirebaseChatService.getInstance().rootRef.child("user_conversation").child(myId).child(partnerId);

            conversationRef.addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
                @Override
                public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
                    try {
                        double currentServerTime=NtpClock.currentServerTime();
                        boolean enabled=true;
                        double created_date=currentServerTime;
                        if(snapshot.exists()){

                            SafeJsonObject json=SafeJsonObject.fromObjectMap((HashMap)snapshot.getValue());
                            // With enable false the stored enable_user_chat is kept (true if
                            // absent); with enable true it is always written as true.
                            if(!enable)
                                enabled=json.readFlagOr("enable_user_chat",true);
                            // created_date is kept from the stored node; if missing or 0 the
                            // current server time is used, as for a new node.
                            created_date=json.readDouble("created_date");
                            if(created_date==0){
                                created_date=currentServerTime;
                            }
                        }
                        SafeJsonObject map=new SafeJsonObject();
                        map.putBoolean(enabled,"enable_user_chat");
                        map.putDouble(created_date,"created_date");
                        map.putDouble(currentServerTime,"updated_date");
                        map.putStringOrRemove(partnerId,"participant_id");
                        map.putInt(lastMessage.getConversationType(),"conversation_type");
                        // Only sender, text, type and time of the last message are stored in the
                        // summary.
                        SafeJsonObject lastMessageMap=new SafeJsonObject();
                        lastMessageMap.putSafe(lastMessage.getSenderId(),"sender_id");
                        lastMessageMap.putSafe(lastMessage.getText(),"txt_data");
                        lastMessageMap.putInt(lastMessage.getType(),"type");
                        lastMessageMap.putDouble(lastMessage.getTime(),"time");
                        map.putSafe(lastMessageMap.toMap(),"last_message");

                        Map value=map.toMap();
                        conversationRef.updateChildren(value);
                    }catch (Throwable e){
                        e.printStackTrace();
                    }

                }

                @Override
                public void onCancelled(com.google.firebase.database.DatabaseError error) {

                }
            });
        }catch(Throwable e){
            e.printStackTrace();
        }
    }
    /**
     * Sets or removes the pin_message id under the same summary node; writing null deletes the
     * key.
     */
    void pinMessage(final String myId,String partnerId,ChatMessage message,boolean unpin){
        com.google.firebase.database.DatabaseReference conversationRef = FirebaseChatService.getInstance().rootRef.child("user_conversation").child(myId).child(partnerId).child("pin_message");
        if(unpin){
            conversationRef.setValue(null);
        }else
            conversationRef.setValue(message.getMessageId());

    }

    public abstract static interface Listener{
        public void onChanged(ChatObject conversation, ChatMessage message);
    }
    public void addListener(Listener listener) {
        if (!conversations.contains(listener))
            conversations.add(listener);
    }
    /**
     * Detaches only valueListener; the child listener is removed by stopHistoryListener.
     */
    public void stopListening(){
        try {
            if(listenedRef!=null) {
                listenedRef.removeEventListener(valueListener);
                listenedRef=null;
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
    }
    public String getConversationId(){
        return keyOf(conversation.peerId,conversation.kind);
    }
    /**
     * Deletes the conversation remotely through the chat service, then empties the in-memory list
     * (creating a history if none exists) and deletes the stored history for this id.
     */
    public void clearHistory() {
        FirebaseChatService.getInstance().deleteConversationById(conversation.getPeerKey(),getConversationId());
        ConversationHistory history=currentMessages();
        if(history==null){
            history=new ConversationHistory(conversation.getConversationKey());
        }
        Vector<ChatMessage> messages=history.messages;
        if(messages==null)
            return;
        messages.removeAllElements();
        ConversationHistory.deleteHistory(getConversationId());
    }



    /**
     * Own messages are flagged my_message_hidden, others user_message_hidden, and the local
     * history is saved first. Messages without an id are ignored.
     */
    public void hideMessage(ChatMessage chatMessage) {
        if(chatMessage==null||chatMessage.getMessageId()==null) {
            return;
        }
        String field="my_message_hidden";
        if(chatMessage.isMine()){
            chatMessage.setMyHidden(1);
        }
        else {
            field = "user_message_hidden";
            chatMessage.setUserHidden(1);
        }
        currentMessages().save();
        // In a group, hiding someone else's message stays local and nothing is written to the
        // database.
        if(chatMessage.getConversationType()==1&&!chatMessage.isMine()){
            return;
        }

        try {
            com.google.firebase.database.DatabaseReference conversation =getDatabaseRef().child(chatMessage.getMessageId());
            HashMap<String, Object> msg=new HashMap<>();
            msg.put(field,1);
            conversation.updateChildren(msg, new com.google.firebase.database.DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(com.google.firebase.database.DatabaseError error, com.google.firebase.database.DatabaseReference ref) {
                    AppHelper.logError("hidden message with error: "+error);
                }
            });
        }catch(Throwable e){
            e.printStackTrace();
        }



    }
    /**
     * Passes this object and the message (null for a general refresh) to each listener; an
     * exception from one listener stops the rest, since the catch is outside the loop.
     */
    void notifyListeners(ChatMessage message){
        if(conversations==null)
            return;
        try {
            for (Listener listener : conversations) {
                listener.onChanged(this,message);
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    public Vector<ChatMessage> getMessages() {
        return messages.getMessages();
    }

    /**
     * Compares ids as strings against syncToken, which follows time order because push keys sort
     * by creation time; either id being null gives false.
     */
    public boolean isBeforeLastSeen(ChatMessage message){
        if(messages.syncToken!=null&&message.getMessageId()!=null){
            return message.getMessageId().compareTo(messages.syncToken)<0;
        }
        return false;
    }



    public void stopHistoryListener(){
        if(historyQuery!=null)
        historyQuery.removeEventListener(childListener);
    }
    com.google.firebase.database.Query historyQuery;
    /**
     * Attaches childListener to the last 40 children by key, so live updates cover only the newest
     * 40 plus any later additions.
     */
    public void startHistoryListener(){
        try {
            historyQuery = getDatabaseRef().orderByKey().limitToLast(40);

            historyQuery.addChildEventListener(childListener);
        }catch (Throwable e){
            e.printStackTrace();
        }

    }
    /**
     * Remote config caps the read at max_fb_history_count, with 0 treated as 256. If a visible
     * message exists the query starts at its id, so that message is fetched again along with any
     * newer ones; otherwise the newest children up to the cap are read.
     */
    public void loadRecent(final ResultCallback callback){
        FirebaseChatService service=FirebaseChatService.getInstance();
        int maxMessage=service.getRemoteConfigInt("max_fb_history_count",256);
        if(maxMessage==0)maxMessage=256;
        int maxDay=FirebaseChatService.getInstance().getRemoteConfigInt("max_history_day",30);
        com.google.firebase.database.Query historyQuery;
        ChatMessage msg=currentMessages().findLastVisible();
        if(msg!=null&&!AppHelper.isEmptyOrNull(msg.getMessageId())) {
            historyQuery = getDatabaseRef().orderByKey().startAt(msg.getMessageId()).limitToLast(maxMessage);
        }else{
            historyQuery = getDatabaseRef().orderByKey().limitToLast(maxMessage);
        }
        historyQuery.addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
                loadHistory(currentMessages(),snapshot,callback);
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError error) {

            }
        });
    }

    public ConversationHistory getMessageList() {
        return messages;
    }
}
