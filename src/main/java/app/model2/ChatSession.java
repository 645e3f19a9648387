/*
 * Holds a chat session's time window, diamond amount, message limit and counts, viewer count and
 * process time. They are read from JSON after the base fields, and the dates are converted with
 * parseDate.
 */
package app.model2;

import app.json.SafeJsonObject;

public class ChatSession extends BaseModel
{
    public double diamonds;
    public long timeStart;

    public long timeEnd;
    public int maxMessages;
    public int currentMessages;
    public int viewers;
    public int approvedMessages;
    public long processTime;

    @Override
    public void parseFrom(SafeJsonObject jsonObject)
    {
        super.parseFrom(jsonObject);

        timeStart = parseDate(jsonObject.readString("Time_Start"));
        timeEnd = parseDate(jsonObject.readString("Time_End"));
        diamonds = jsonObject.readDouble("Diamonds");
        maxMessages = jsonObject.readInt("Max_Messages");
        currentMessages = jsonObject.readInt("Current_Messages");
        approvedMessages = jsonObject.readInt("Approved_Messages");
        processTime = parseDate(jsonObject.readString("Process_Time"));
        viewers = jsonObject.readInt("Viewers");

    }

    /**
     * Unlike diamonds, this value is not kept in a field. It is read from the stored
     * "Origin_Diamonds" key on each call.
     */
    public double getOriginDiamonds()
    {
        return readDouble("Origin_Diamonds");
    }
}
