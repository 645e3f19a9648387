/*
 * Keeps a time-ordered list of chat messages for one peer and stores it in a per-peer file under
 * the signed-in account's directory. The constructor creates that directory and calls load. load
 * reads a leading format int and hands the rest of the stream to one of three parsers (4, 6 or 7),
 * and any exception while parsing deletes the file. save always writes format 7, which
 * loadRestoredList reads back. addMessage drops a message whose id is already listed, insertSorted
 * merges into it instead, and sortByTime restores time order after bulk loads.
 */
package app.chat;

import app.config.AppConfig;
import app.json.SafeJsonObject;
import app.util2.DataReader;
import app.util2.FileUtils;
import app.util2.HttpResponse;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class ConversationHistory {

   /**
    * Peer id used in the file name and as the conversation key of date separators.
    */
   String userId;

   /**
    * Kept oldest first after any load; getMessages hands out this same vector, so changes made by
    * callers affect this history directly.
    */
   Vector<ChatMessage> messages;

   /**
    * Read from the end of a format 7 file and written back by save, as an empty string when null.
    */
   public String syncToken;
    
   int dirtyCount;

   /**
    * Builds a local message with status 0 and an empty id; the sender int becomes a string by
    * concatenation, and time 172800 gives sequence 2.
    */
   public static ChatMessage createMessage(double time, String text, int type, int senderId) {
      ChatMessage message = new ChatMessage();
      message.status = 0;
      message.setType(type);
      message.setSenderId(senderId+"");
      message.setMessageId("");
      message.setTime(time);
      // day index derived from the time in seconds
      message.sequence = (int)(time/ (24*60*60));
      message.setText(text);
      return message;
   }

   /**
    * Produces the same name as getFileName, so deleteHistory("42") removes "user_42.conv", the
    * file a history for peer 42 reads and writes.
    */
   static String userFileName(String userId) {
      return "user_" + userId + ".conv";
   }

   /**
    * Depends on the currently signed-in user, so each account's histories sit in their own
    * directory.
    */
   static String getStoragePath() {
      return AppConfig.appDir + "/" + FirebaseChatService.getInstance().getCurrentUserIdString();
   }

   public static void deleteHistory(String userId) {
      FileUtils.deleteFile(getStoragePath(), userFileName(userId));
   }


   /**
    * The directory is created before load so that a later save has somewhere to write even when no
    * file exists yet.
    */
   public ConversationHistory(String userId) {
      this.userId = userId;
      messages = new Vector<ChatMessage>(100);
      dirtyCount = 0;
      FileUtils.createDirectory(getStoragePath());
      load();
   }

   /**
    * findByKey returns null for a null id, so messages without an id are always appended. Only the
    * newest message of a same-sender run keeps pendingSend set, because the previous last message
    * loses the flag when the sender matches.
    */
   public void addMessage(ChatMessage message, boolean appendAtEnd) {
      ChatMessage existing = findByKey(message.getMessageId());
      if(null!=existing)
    	  return;
      if(messages.size()>0)
      {
    	  ChatMessage lastMessage =  messages.lastElement();
    	  if(lastMessage.getSenderUserId()==message.getSenderUserId())
    		  lastMessage.pendingSend =false;
      }
      message.pendingSend =true;
      
      messages.add(message);
   }

   /**
    * The separator is dated one second before ts, so after sortByTime it still comes before the
    * message it introduces; its type 205 is above 200, so save leaves it out of the file.
    */
   public ChatMessage addSeparator(double ts) {
      ChatMessage sep = createMessage((double)(ts-1), NtpClock.formatDateTime(ts), 205, 0);
      sep.setType(205);
      messages.add(sep);
      return sep;
   }

   String getFileName() {
      return "user_" + userId + ".conv";
   }

   /**
    * Returns the last id followed by "-", or just "-" for an empty list.
    */
   public String lastMessageKey() {
      return messages.size()>0?messages.lastElement().getMessageId()+"-":"-";
   }

   /**
    * Scans from newest to oldest and returns the first message of a listed type, so separators
    * (205) are passed over; returns null when none qualifies.
    */
   public ChatMessage findLastVisible() {
      if (messages.size() == 0)
         return null;
      for (int i = messages.size()-1; i >= 0; i--) {
         ChatMessage msg = messages.elementAt(i);

         if (msg.getType() == 0 || msg.getType() == 3 || msg.getType() == 2
                 || msg.getType() == 1 || msg.getType() == 4
                 || msg.getType() == 100 || msg.getType() == 200
                 || msg.getType() == 101) {
            return msg;
         }
      }
      return null;
   }


   /**
    * Type 0 also matches types 1 and 4. A message qualifies if any attachment URL starts with
    * "http", or if it is type 4 and has at least one attachment; the break adds it at most once.
    */
   public ArrayList<ChatMessage> getLinkMessages(int type) {
      ArrayList<ChatMessage> msgs = new ArrayList<ChatMessage>();
      for(ChatMessage msg: messages) {
         if(msg.getType() == type || (type==0)&&(msg.getType()==1||msg.getType()==4)) {
            for(int i=0;i<msg.getAttachmentCount();i++) {
               if(msg.getFileUrl(i).indexOf("http")==0||msg.getType() == 4) {
                  msgs.add(msg);
                  break;
               }
            }
         }
      }
      return msgs;
   }


   /**
    * Linear scan from the newest end; entries with a null id are skipped.
    */
   public ChatMessage findByKey(String key) {
      if (key == null)
         return null;
      for (int i = messages.size()-1; i >= 0; i--) {
         ChatMessage msg = messages.elementAt(i);
         if(msg.getMessageId()!=null) {
            if (msg.getMessageId().compareTo(key) == 0)
               return msg;
         }
      }
      return null;
   }

   public Vector<ChatMessage> getMessages() {
      return messages;
   }

   /**
    * A known id updates the existing entry in place and keeps its position. Otherwise the new
    * message goes right after the newest strictly older entry. Example: times [10,20,20] plus a
    * new 20 stops at index 0 and inserts at 1, giving [10,new 20,20,20]. When no entry is older,
    * it goes to the front.
    */
   public void insertSorted(ChatMessage message) {
      if(null==message.getMessageId())
         return;
      ChatMessage existing = findByKey(message.getMessageId());
      if(existing!=null) {
         existing.restoreFrom(message);
      } else {
         boolean added = false;

         for (int i = messages.size()-1; i >= 0; i--) {
            ChatMessage msg = messages.elementAt(i);
            if (msg.getTime() < message.getTime()) {

               int index = i+1;
               if (index < messages.size()) {
                  messages.insertElementAt(message, index);
               } else
                  messages.add(message);

               added = true;
               break;
            }
         }

         if (!added)
            messages.insertElementAt(message, 0);
      }
   }

   /**
    * Returns true when the message is not in the list, is first, or differs from its predecessor
    * in sender or type.
    */
   public boolean startsNewRun(ChatMessage message) {
      int idx = messages.indexOf(message);
      if(idx>=0) {
         int prior = idx-1;
         if(prior>=0) {
            ChatMessage last = messages.elementAt(prior);
            if(last.getSenderUserId()!=message.getSenderUserId())
               return true;
            else
               return last.getType()!=message.getType();
         }
      }

      return true;
   }

   // The leading int of the file is the format version.
   void load() {

      // A missing or empty file, or an unrecognized format int, leaves the list empty and keeps
      // the file.
      DataReader in = FileUtils.openReader(getStoragePath(), getFileName());

      if (in != null && in.size() > 0) {
         try {
             
            int version = in.readInt();

            // Format 4 records carry no hidden flags, direction or key; only type 0 messages with
            // text and a status other than 2 are kept, and status 0 is read as 3.
            if (version == 4) {
               int count = in.readInt();

               for (int i = 0; i < count; i++) {
                  ChatMessage msg = new ChatMessage();
                  msg.setMessageId(in.readString());
                  msg.status = in.readInt();
                  if (msg.status == 0) msg.status = 3;

                  msg.setType(in.readInt());

                  msg.setSenderId(in.readInt()+"");

                  msg.setText(in.readString());

                  msg.setTime(in.readDouble());

                  msg.sequence = in.readInt();

                  msg.read = false;
                  msg.setConversationType(0);

                  if(msg.status!=2 && msg.getType()==0 && msg.getText()!=null) {
                     addMessage(msg, false);
                     dirtyCount = 0;
                  }
               }

               Collections.reverse(messages);
               int sequence = -1;
               Vector<ChatMessage> pmsgs = new Vector<ChatMessage>(messages.size());

               for(int i=0;i<messages.size();i++) {
                  ChatMessage msg = messages.elementAt(i);
                  if(sequence ==-1)
                     sequence = msg.sequence;
                  if(sequence!=msg.sequence)
                     sequence = msg.sequence;
                  pmsgs.add(msg);
               }

               Collections.reverse(pmsgs);

               messages.removeAllElements();
               messages.addAll(pmsgs);

               // Whatever order the file held, the list ends sorted by time.
               sortByTime();
            } else if (version == 6)
			{
            	this.loadMessageList(in);
			} else if (version==7) {

                loadRestoredList(in);
            }

         }
         catch (Throwable e) {
            // Deleting the file stops a corrupt file from failing on every later load; messages
            // added before the failure stay in the list.
            FileUtils.deleteFile(getStoragePath(), getFileName());
         }
      }

   }


   /**
    * Saving first keeps in-memory changes from being lost when the list is cleared, and it leaves
    * the file in format 7.
    */
   public void reload() {
      save();
      messages.clear();
      load();
   }

   /**
    * Format 6 adds hidden flags, direction, conversation type and key to each record, and keeps
    * types 0 through 4.
    */
   void loadMessageList(DataReader in)
   {
	   try
	   {
		   
		   int count = in.readInt();
		   
		   long lastDate = 0;
		   
		      for (int i = 0; i < count; i++) {
		         ChatMessage msg = new ChatMessage();
		         msg.setMessageId(in.readString());
		         msg.status = in.readInt();
		         if (msg.status == 0) msg.status = 3;
		         msg.setType(in.readInt());
				msg.setSenderId(in.readInt()+"");
	
		         msg.setText(in.readString());
	
		         msg.setTime(in.readDouble());
	
		         msg.sequence = in.readInt();
	
		         msg.setMyHidden(in.readByte());
		         msg.setUserHidden(in.readByte());
		         msg.direction  = (byte) in.readByte();
		         
		         msg.setConversationType(in.readByte());
		         msg.conversationKey  = in.readString();
	
		         msg.read = false;
	
	            if(msg.status!=2 && msg.getType()<=4
	            		&& msg.getText()!=null)
	            {
					// insert a date separator whenever the day changes
					long dateKey = NtpClock.toDateKey(msg.getTime());
					// lastDate starts at 0, so the first kept message gets a separator unless its
					// date key is 0.
					if(dateKey!=lastDate)
					{
						ChatMessage sep = addSeparator(msg.getTime());
						sep.conversationKey = this.userId;
					}
					lastDate = dateKey;
					addMessage(msg, false);
	               dirtyCount = 0;
	            }
		      }
	
		      Collections.reverse(messages);
		      int sequence = -1;
		      Vector<ChatMessage> pmsgs = new Vector<ChatMessage>(messages.size());
	
	
		      for(int i=0;i<messages.size();i++) {
		         ChatMessage msg = messages.elementAt(i);
		         if(sequence ==-1)
		            sequence = msg.sequence;
		         if(sequence!=msg.sequence)
		            sequence = msg.sequence;
		         pmsgs.add(msg);
		      }
	
		      Collections.reverse(pmsgs);
	
		      messages.removeAllElements();
		      messages.addAll(pmsgs);
	
		      sortByTime();
	   }
	   catch (Throwable e) {
	      FileUtils.deleteFile(getStoragePath(), getFileName());
	   }

   }

   /**
    * Reads format 7: a count, one JSON string per message, then the sync token. A record is kept
    * only if isAvailable, its status is neither 0 nor 3, and its id is not already listed.
    */
   public void loadRestoredList(DataReader in) {

      try {

         int count = in.readInt();
         for (int i = 0; i < count; i++) {
            ChatMessage msg = new ChatMessage();
            msg.restoreFrom(SafeJsonObject.fromJsonString(in.readString()));
            if (msg.isAvailable())
               if (msg.status != 3 && msg.status!=0
                    && findByKey(msg.getMessageId()) == null)
                  messages.add(msg);
         }
        // The token follows the records, so all count records must be read before it.
        syncToken = in.readString();

        sortByTime();

      }
      catch (Throwable e) {
         FileUtils.deleteFile(getStoragePath(), getFileName());
      }
   }

   /**
    * Writes format 7 in the layout loadRestoredList expects. Entries of type 200 or lower are
    * written whatever their status, but those with status 0 or 3 are skipped on the next load.
    */
   public void save() {
      HttpResponse out = new HttpResponse(64 * 1024);

      out.writeInt(7);
      
      ArrayList<ChatMessage> ems = new ArrayList<ChatMessage>(); 
      
      for(int i=0;i<messages.size();i++)
      {
    	  ChatMessage m = messages.elementAt(i);
    	  if(m.getType()<=200)
    	  {
    		  ems.add(m);
    	  }
      }
      
      out.writeInt(ems.size());

      for(int i=0;i<ems.size();i++) {
        ChatMessage msg = ems.get(i);

         out.writeString(msg.toJsonText());
      }

      // Writing "" for a null token means syncToken becomes "" rather than null after a reload.
      if(null!=syncToken)
            out.writeString(syncToken);
        else
            out.writeString("");

      
      FileUtils.writeFile(out, getStoragePath(), getFileName());
   }


   /**
    * Collections.sort is stable, so messages with equal times keep their current relative order.
    */
   void sortByTime() {
      Collections.sort(messages, new Comparator<ChatMessage>() {
         public int compare(ChatMessage m1, ChatMessage m2) {
            if (m1.getTime() < m2.getTime())
               return -1;
            else if (m1.getTime() > m2.getTime())
               return 1;

            return 0;
         }
      });
   }
}
