/*
 * Keeps the current user's list of recent conversations in memory and stores it in a file per user
 * under AppConfig.chatDir. The constructor makes sure the directory exists and loads the file;
 * getOrCreate and remove save at once, while addConversation and findOrCreate change the list only
 * in memory. Entries are unique by peerId and kind, and lookups compare keys case-insensitively.
 */
package app.chat;

import java.util.Vector;

import app.config.AppConfig;
import app.util2.DataReader;
import app.util2.FileUtils;
import app.util2.HttpResponse;

public class RecentsList {
    Vector<HistoryRecord> conversations;
    // user id
    long ownerId;
    public RecentsList(long myId){
        this.ownerId=myId;
        conversations=new Vector<>();
        FileUtils.ensureDirectory(getDirectory());
        load();
    }
    /**
     * Records with peerId 0 are rejected. A record already present, by identity or by equal
     * peerId and kind, is not added twice. With top set it goes first.
     */
    public void addConversation(HistoryRecord conversation,boolean top){
        if(conversation.peerId==0){
            return;
        }
        for(HistoryRecord conv:conversations){
            if(conversation==conv||(conversation.peerId==conv.peerId && conversation.kind==conv.kind)){
                return;
            }
        }
        if(top)
            conversations.insertElementAt(conversation,0);
        else
            conversations.add(conversation);
    }
    /**
     * Counts records flagged unread; an empty list gives 0.
     */
    public int unreadCount(){
        int count=0;
        for(HistoryRecord historyRecord:conversations){
            if(historyRecord.unread){
                count++;
            }
        }
        return count;
    }
    /**
     * Looks up by the local conversation key; since addConversation rejects peerId 0, a record
     * whose peerId is still 0 is only inserted at the top, with its id and kind filled in, here
     * before saving.
     */
    public HistoryRecord getOrCreate(long peerId,int conversationType,boolean create){
        HistoryRecord record=findOrCreate(ChatObject.conversationKey(peerId,conversationType),create);
        if(record!=null){
            // Fills peerId and kind only on a record that has none yet.
            if(record.peerId==0){
                record.peerId=peerId;
                record.kind=(byte)conversationType;
                addConversation(record,true);
                save();
            }
        }
        return record;
    }
    public HistoryRecord getAt(int index){
        if(index<0||index>=conversations.size())
            return null;
        return conversations.elementAt(index);
    }
    /**
     * Returns the first record whose peer key matches case-insensitively; with createHistory a new
     * empty record is passed to addConversation, but nothing is saved.
     */
    public HistoryRecord findOrCreate(String peerKey,boolean createHistory){
        HistoryRecord conversation=null;
            for(HistoryRecord conv:conversations){
                if(conv.getPeerKey().equalsIgnoreCase(peerKey)){
                    conversation=conv;
                    break;
                }
            }
            if (conversation==null&&createHistory){
                conversation=new HistoryRecord();
                addConversation(conversation,true);
            }
        return conversation;
    }

    /**
     * For owner 12 this is "recents_12.dat" inside chatDir/12.
     */
    String getFileName(){
        return "recents_"+ownerId+".dat";
    }

    String getDirectory() {
        return AppConfig.chatDir+"/"+ownerId;
    }

    public Vector<HistoryRecord> getConversations() {
        return conversations;
    }
    /**
     * The file holds a version int, a count and then the records. Version 5 loads every record.
     * Version 6 skips records with peerId 0 and repeats of the same peerId and kind. Any
     * other version leaves the list empty. A read failure deletes the file, while records already
     * read stay in memory.
     */
    void load(){
        try {
            DataReader reader = FileUtils.openReader(getDirectory(), getFileName());
            if (reader != null) {
                int ver=reader.readInt();
                if(ver==5){
                    int conversationCount = reader.readInt();
                    for (int i = 0; i < conversationCount; i++) {
                        HistoryRecord conversation = new HistoryRecord();
                        conversation.readFrom(reader);
                        conversation.setSelected(false);
                        conversations.add(conversation);
                    }
                }else if(ver==6) {
                    int conversationCount = reader.readInt();
                    for (int i = 0; i < conversationCount; i++) {
                        HistoryRecord conversation = new HistoryRecord();
                        conversation.readFrom(reader);
                        if(conversation.peerId==0)
                            continue;
                        conversation.setSelected(false);
                        boolean exists=false;
                        for(HistoryRecord conv2:conversations){
                            if(conv2.peerId==conversation.peerId&&conv2.kind==conversation.kind)
                                exists=true;
                        }
                        if(!exists)
                        conversations.add(conversation);
                    }
                }
            }
        }catch (Throwable e){
            FileUtils.deleteFile(getDirectory(),getFileName());
        }
    }
    /**
     * Matches by conversation key, removes the first match and saves; the break stops iteration
     * right after the list is changed.
     */
    public void remove(String conversationKey) {
        for(HistoryRecord conv:conversations){
            if(conv.getConversationKey().equalsIgnoreCase(conversationKey)){
                conversations.remove(conv);
                save();
                break;
            }
        }
    }
    /**
     * Always writes version 6, so a file loaded as version 5 is rewritten in the newer format on
     * its next save.
     */
    public void save(){
        int size=conversations.size();
        HttpResponse writer=new HttpResponse(10*1024);
        writer.writeInt(6);
        writer.writeInt(size);
        for(int i=0;i<size;i++){
            conversations.elementAt(i).writeTo(writer);
        }
        FileUtils.writeFile(writer, getDirectory(), getFileName());
    }
}
