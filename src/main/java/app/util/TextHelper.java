/*
 * Turns activity records into short display phrases and checks strings for email shape. actionText
 * and actionVerb both pick Vietnamese or English by whether the default locale's language code
 * contains "vn" or "vi". They then map the numeric item.type to a phrase and fall back to a
 * default phrase for codes they don't list. actionVerb returns space-padded verbs meant to sit
 * between names; for some codes it reads item.entry and the current profile to name the other
 * party. formatNumber and the two email checks are independent helpers with no shared state.
 */
package app.util;

import android.text.TextUtils;
import android.util.Patterns;

import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.R;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.model2.Activity2;
import app.model2.Record;
import app.model2.Postcard;
import v9.AppConfig;
import app.util2.AppHelper;

public class TextHelper
{
    /**
     * Prints whole numbers without a decimal point and other values with one or two decimals,
     * using Locale.US for the decimal forms so the separator is a dot.
     */
    public static String formatNumber(double d)
    {
        // True for any whole value, including 0 and negative whole numbers; 4.0 prints "4". This
        // branch formats with the default locale, unlike the decimal branches.
        if(d == Math.ceil(d)){
            return String.format("%d", (int) d);
        }else{
            // Takes the second decimal digit by rounding d*100. For example 2.5 gives 250 % 10 =
            // 0, so one decimal is kept, while 2.25 gives 225 % 10 = 5, so two are kept.
            int i = ((int)Math.round(d*100))%10;
            // A value close to whole can still land here: 2.001 rounds to 200, its digit is 0, and
            // it prints as "2.0".
            if(i == 0)
                return String.format(Locale.US, "%.1f", d);
            else
                return String.format(Locale.US, "%.2f", d);
        }

    }

    /**
     * Unpadded counterpart of actionVerb: picks a phrase by type with no leading or trailing
     * spaces. It has no cases for codes 2, 9 or 20 to 22, so those fall to the default.
     */
    public static String actionText(Activity2 item){
        String target = "vn";
        String lang = Locale.getDefault().getLanguage();
        String mess = "played this";
        // indexOf makes this a substring test, so any language code containing "vn" or "vi"
        // selects the Vietnamese phrases; the "vi" check runs only when "vn" is absent.
        int pos = lang.indexOf(target);
        boolean isLangVN = (pos >= 0);
        if(!isLangVN){
            target = "vi";
            pos = lang.indexOf(target);
            isLangVN = (pos >= 0);
        }

        // mess starts from the Vietnamese default set on the next line, so codes not listed below
        // keep it.
        if(isLangVN){
            mess = "nghe bài này";
            if(item.type == 1){
                mess = "thích bài này";
            }else if(item.type == 7){
                mess = "không thích";
            }else if(item.type == 5){
                mess = "nghe bài này";
            }else if(item.type == 4){
                mess = "chia sẻ d/s";
            }else if(item.type == 3){
                mess = "chia sẻ bài này";
            }else if(item.type == 11 || item.type == 43){
                mess = "đã tham gia";
            }else if(item.type == 10){
                mess = "đã hát";
            }else if(item.type == 12 || item.type == 15){
                mess = "đã trợ giúp";
            }else if(item.type == 13){
                mess = "đã bình luận về bài hát này";
            }else if(item.type == 14){
                mess = "đã trả lời một bình luận về bài hát này";
            }else if(item.type == 16){
                mess = "đề xuất bạn nghe thử bản thu";
            } else if (item.type == 40) {
                // Codes 40 to 42 are the only ones read from app string resources, and both
                // language branches return the same resource for each of them.
                mess = BaseApplication.getInstance().getString(R.string.action_create_room);
            } else if (item.type == 41) {
                mess = BaseApplication.getInstance().getString(R.string.action_join_room);
            } else if (item.type == 42) {
                mess = BaseApplication.getInstance().getString(R.string.action_invite_room);
            }
        }else{
            // Unlisted codes keep the English default "played this" set before the language check.
            if(item.type == 1){
                mess = "liked this";
            }else if(item.type == 7){
                mess = "unliked this";
            }else if(item.type == 5){
                mess = "played this";
            }else if(item.type == 4){
                mess = "shared playlist";
            }else if(item.type == 3){
                mess = "shared this";
            }else if(item.type == 11 || item.type == 43){
                mess = "joined";
            }else if(item.type == 10){
                mess = "sang";
            }else if(item.type == 12 || item.type == 15){
                mess = "helped";
            }else if(item.type == 13){
                mess = "commented on this";
            }else if(item.type == 14){
                mess = "replied to a comment on this";
            }else if(item.type == 16){
                mess = "suggests you to listen the record";
            }else if (item.type == 40) {
                mess = BaseApplication.getInstance().getString(R.string.action_create_room);
            } else if (item.type == 41) {
                mess = BaseApplication.getInstance().getString(R.string.action_join_room);
            } else if (item.type == 42) {
                mess = BaseApplication.getInstance().getString(R.string.action_invite_room);
            }
        }

        return mess;
    }

    /**
     * Returns a verb phrase padded with a space on each side so it can sit between names. Action
     * 16 has no padding. Unlisted codes fall back to the "played" wording. For actions 9, 21 and
     * 22, item.entry must be a Postcard or Record, or the cast throws ClassCastException.
     */
    public static String actionVerb(Activity2 item, boolean longText){
        String target = "vn";
        String lang = Locale.getDefault().getLanguage();
        String mess;
        int pos = lang.indexOf(target);
        boolean isLangVN = (pos >= 0);
        if(!isLangVN){
            target = "vi";
            pos = lang.indexOf(target);
            isLangVN = (pos >= 0);
        }

        if(isLangVN){
            if(item.type == 1){
                mess = " thích ";
            }else if(item.type == 7){
                mess = " không thích ";
            }else if(item.type == 5){
                mess = " đã nghe ";
            }else if(item.type == 4){
                mess = " chia sẻ ";
            }else if(item.type == 3){
                mess = " chia sẻ ";
            }else if(item.type == 11 || item.type == 43){
                mess = " đã tham gia ";
            }else if(item.type == 10){
                mess = " đã hát ";
            }else if(item.type == 2){
                mess = " đã theo dõi ";
            }else if(item.type == 9){
                // With longText the receiver's username is named; otherwise the literal "Bạn" is
                // used.
                Postcard pc = (Postcard)item.entry;
                mess = " tặng ";
                String user = "Bạn";
                if(longText)
                    user = pc.receiver.username;
                // Example: with longText and receiver name "abc", the result is " tặng abc món quà
                // ".
                mess += user + " món quà ";
            }else if(item.type == 12 || item.type == 15){
                mess = " đã trợ giúp ";
            }else if(item.type == 13){
                mess = " đã bình luận ";
            }else if(item.type == 14){
                mess = " đã trả lời bạn ở ";
            } else if(item.type == 20) {
                mess = " đã tạo bản song ca ";
            } else if(item.type == 21) {
                Record p = (Record) item.entry;
                mess = " đã mời ";
                // Compares the recorder's id with the current profile's user id from AppConfig.
                // When someone else recorded it, the phrase becomes an invitation addressed to the
                // reader, while a null recorder keeps the short " đã mời ".
                if(p.recorder != null && p.recorder.getId() != AppConfig.getCurrentProfile().user.getId()) {
                    mess = " mời bạn cùng song ca bài hát ";
                }
            } else if(item.type == 22) {
                Record p = (Record) item.entry;
                mess = " đã hát ";
                // A duet partner with a non-empty name adds a second singer to the phrase. If that
                // partner is the current user, the recorder is named instead, so the phrase always
                // names the other participant.
                if(p.featUser != null && !AppHelper.isEmptyOrNull(p.featUser.username)) {
                    if (p.featUser.getId() == AppConfig.getCurrentProfile().user.getId()) {
                        mess = " và " + p.recorder.username + " đã hát ";
                    } else {
                        mess = " và " + p.featUser.username + " đã hát ";
                    }
                }
            }else if(item.type == 16){
                mess = "đề xuất bạn nghe thử bản thu";
            }else{
                mess = " đã nghe ";
            }
        }else{
            if(item.type == 1){
                mess = " liked ";
            }else if(item.type == 7){
                mess = " unliked ";
            }else if(item.type == 5){
                mess = " played ";
            }else if(item.type == 4){
                mess = " shared playlist ";
            }else if(item.type == 3){
                mess = " shared ";
            }else if(item.type == 11 || item.type == 43){
                mess = " joined ";
            }else if(item.type == 10){
                mess = " sang ";
            }else if(item.type == 2){
                mess = " followed ";
            }else if(item.type == 9){
                Postcard pc = (Postcard)item.entry;
                String user = "You";
                if(longText)
                    user = pc.receiver.username;
                mess = " gave " + user + " a gift ";
            }else if(item.type == 12 || item.type == 12 || item.type == 15){
                mess = " helped ";
            }else if(item.type == 13){
                mess = " commented ";
            }else if(item.type == 14){
                mess = " replied ";
            }else if(item.type == 20){
                mess = " created a duet ";
            }else if(item.type == 21){
                Record p = (Record) item.entry;
                mess = " invited ";
                // Same recorder test as the Vietnamese branch; a record made by another user
                // yields " has invited you to duet song ".
                if(p.recorder != null && p.recorder.getId() != AppConfig.getCurrentProfile().user.getId()) {
                    mess = " has invited you to duet song ";
                }
            } else if(item.type == 22) {
                Record p = (Record) item.entry;
                mess = " sang ";
                if (p.featUser != null && !AppHelper.isEmptyOrNull(p.featUser.username)) {
                    if (p.featUser.getId() == AppConfig.getCurrentProfile().user.getId()) {
                        // Example: featUser is the current user and the recorder is "abc", giving
                        // " ft. abc sang ".
                        mess = " ft. " + p.recorder.username + " sang ";
                    } else {
                        mess = " ft. " + p.featUser.username + " sang ";
                    }
                }
            }else if(item.type == 16){
                mess = "suggests you to listen the record";
            }else{
                mess = " played ";
            }
        }

        return mess;
    }

    /**
     * Returns false for null or empty input before the pattern is built; the pattern is compiled
     * anew on every call.
     */
    public static boolean isValidEmail(String email) {
        if (TextUtils.isEmpty(email)) {
            return false;
        }
        // Accepts a local part of letters, digits, underscore, hyphen and dot. After the @ comes
        // either dotted domain labels or a bracketed prefix of three dotted 1 to 3 digit groups.
        // It ends with two or more letters or 1 to 3 digits, plus an optional closing bracket, so
        // a final label of one letter fails.
        String emailPattern = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,}|[0-9]{1,3})(\\]?)$";
        Pattern pattern = Pattern.compile(emailPattern);
        Matcher matcher = pattern.matcher(email);
        // Because the pattern is anchored with ^ and $, find succeeds here only when the whole
        // string matches.
        return matcher.find();
    }

    /**
     * Uses Android's Patterns.EMAIL_ADDRESS with find, which is not anchored, so text that merely
     * contains an address among other words also returns true; null or empty text returns false.
     */
    public static boolean isEmailAddress(CharSequence text){
        if(!TextUtils.isEmpty(text)) {
            Matcher matcher = Patterns.EMAIL_ADDRESS.matcher(text);
            return matcher.find();
        }
        return false;
    }
}
