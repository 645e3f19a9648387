/*
 * Models one chat message with its sender, receiver, optional effect, text, reply, anonymous and
 * seen flags, and times. parseFrom reads these from JSON after the base fields. readFrom takes the
 * reader's body as JSON text and passes it to parseFrom. writeTo writes toJsonText as one string,
 * so both directions carry the message as JSON text.
 */
package app.model2;

import app.json.SafeJsonObject;
import app.util2.DataReader;
import app.util2.HttpResponse;

public class ChatMessage extends BaseModel
{

        public UserProfile sender;
        public Effect effect;
        public String replyMessage;
        public UserProfile receiver;
        public long repliedTime;
        public long createdTime;
        public String message;
        public boolean anonymous;
        public String replyDisplay;

        public boolean seen;

        private final String idKey2 = "ID";
        private final String effectKey = "Effect";
        private final String senderKey = "Sender";
        private final String receiverKey = "Receiver";
        private final String messageKey = "Message";
        private final String anonymousKey = "Is_Anonymous";
        private final String seenKey = "Is_Seen";
        private final String createdTimeKey = "Created_Time";
        private final String replyMessageKey = "Reply_Message";
        private final String repliedTimeKey = "Replied_Time";


        public ChatMessage(){ }

        @Override
        public boolean readFrom(DataReader in)
        {
            // A null reader gives false. Otherwise the result is true whatever the body holds.
            if(in==null)
                return false;
            parseFrom(SafeJsonObject.fromJsonString(in.readBody()));
            return true;
        }

        @Override
        public void writeTo(HttpResponse out)
        {
            out.putString(this.toJsonText());
        }

        @Override
        public void parseFrom(SafeJsonObject jsonObject)
        {
            super.parseFrom(jsonObject);

            // Nested objects are built only when their key is present, so an absent key keeps the
            // earlier effect, sender or receiver. The plain fields below are overwritten on every
            // parse.
            if(jsonObject.hasValue(effectKey))
            {
                SafeJsonObject jso = jsonObject.readObject(effectKey);
                Effect data = new Effect();
                data.parseFrom(jso);
                effect  = data;
            }

            if(jsonObject.hasValue(senderKey))
            {
                SafeJsonObject jso = jsonObject.readObject(senderKey);
                UserProfile profile = new UserProfile();
                profile.parseFrom(jso);
                sender = profile;
            }

            if(jsonObject.hasValue(receiverKey))
            {
                SafeJsonObject jso = jsonObject.readObject(receiverKey);
                UserProfile profile = new UserProfile();
                profile.parseFrom(jso);
                receiver = profile;
            }

            message = jsonObject.readString(messageKey);
            anonymous = jsonObject.readFlag(anonymousKey);
            seen = jsonObject.readFlag(seenKey);
            // Created and replied times are converted from date strings with the inherited
            // parseDate.
            createdTime = parseDate(jsonObject.readString(createdTimeKey));
            replyMessage = jsonObject.readString(replyMessageKey);
            repliedTime = parseDate(jsonObject.readString(repliedTimeKey));



        }
}
