/*
 * Translates a fixed set of UI strings between English and Vietnamese through a lazily created
 * singleton. The constructor fills an English-to-Vietnamese map and then derives the reverse map
 * from it. translate picks the direction from AppConfig.isVietnamese() on each call. Text not
 * found in the chosen map is returned unchanged.
 */
package app.json;

import java.util.HashMap;
import java.util.Map;

import v9.AppConfig;

public class Translator {
    /**
     * Maps English source text to Vietnamese text. Lookups are exact and case- and
     * punctuation-sensitive, so "Invalid position" and "Invalid position." need separate entries.
     */
    private HashMap<String, String> translations;
    private static volatile Translator instance;
    /**
     * Maps Vietnamese back to English. "Other reasons" and "Others" share one Vietnamese value, so
     * only one of them survives here, chosen by HashMap iteration order.
     */
    private HashMap<String, String> reverseTranslations;

    private Translator() {
        translations = new HashMap<>();
        translations.put("Level", "Cấp bậc");
        translations.put("Favorite", "Yêu thích");
        translations.put("Follow", "Theo dõi");
        translations.put("Daily", "Ngày");
        translations.put("Monthly", "Tháng");
        translations.put("All", "Tất cả");
        translations.put("This singing room has been inactive or deleted", "Phòng hát không hoạt động hoặc đã bị xoá");
        translations.put("Can not load content", "Nội dung đã bị xoá");
        translations.put("Inappropriate content", "Nội dung không thích hợp");
        translations.put("Other reasons", "Lý do khác");
        translations.put("Wrong song", "Bài hát bị lỗi");
        translations.put("Song is removed", "Bài hát đã bị xoá");
        translations.put("Song infringes copyrights", "Bài hát vi phạm bản quyền");
        translations.put("Fake account", "Tài khoản mạo danh");
        translations.put("Inappropriate or offensive videos/messages", "Videos/message không phù hợp");
        translations.put("Annoyed everybody", "Người dùng gây rối");
        translations.put("Song is failed to load", "Bài hát không tải được");
        translations.put("Content is vulgar or obscene", "Nội dung thô tục hoặc khiêu dâm");
        translations.put("Violate or discriminate against", "Vi phạm pháp luật hoặc kì thị");
        translations.put("Avatar is illegal", "Hình đại diện không hợp lệ");
        translations.put("Cover image is illegal", "Ảnh bìa không hợp lệ");
        translations.put("Others", "Lý do khác");
        translations.put("Ex diamonds", "Đổi kim cương");
        translations.put("Assemble", "Ghép");
        translations.put("View", "Xem");
        translations.put("Use", "Sử dụng");
        translations.put("Exchange", "Đổi");
        translations.put("The Internet connection appears to be offline.", "Kết nối Internet có vẻ như không hoạt động.");
        translations.put("Sent MC request already, please wait for approval from the Host.", "Bạn đã gửi đăng ký MC, vui lòng đăng ký lại sau 5 phút.");
        translations.put("Register MC error, please try again later!", "Có lỗi khi đăng ký MC, vui lòng thử lại sau!");
        translations.put("This room has a MC already!", "Phòng đã có MC.");
        translations.put("The MC is busy or left the room now", "MC đang bận hoặc đã rời phòng.");
        translations.put("You have already submitted an MC registration, please register again after 5 minutes", "Bạn đã gửi đăng ký MC, vui lòng đăng ký lại sau 5 phút");
        translations.put("just sent a photo", "vừa gửi một ảnh");
        translations.put("just sent a record", "vừa gửi một bản thu");
        translations.put("just sent a video", "vừa gửi một video");
        translations.put("just sent an audio", "vừa gửi một audio");
        translations.put("You", "Bạn");
        translations.put("You've just created a new conversation", "Bạn vừa tạo nhóm Chat");
        translations.put("created a new conversation", "vừa tạo nhóm Chat");
        translations.put("Invalid position", "Vị trí không hợp lệ");
        translations.put("Invalid position.", "Vị trí không hợp lệ.");
        translations.put("deleted message", "đã xoá tin nhắn");
        translations.put("Cannot process audio file!", "Đã có lỗi khi tải file âm thanh!");
        // Entries with %s keep the placeholder in the translation, so callers can format the
        // returned text afterward with the same arguments.
        translations.put("The singer has changed. Would you like to give this gift to %s?", "Người nhận quà đã thay đổi. Bạn có muốn tặng quà cho %s không?");
        translations.put("%s has completed the song, cannot send gift!", "%s đã không còn hát nữa.");
        translations.put("to %s", "tới %s");

        // Tạo ngược lại
        buildReverseMap();
    }

    /**
     * Must run after every translation is added; an entry put into translations later would have
     * no reverse mapping.
     */
    private void buildReverseMap() {
        reverseTranslations = new HashMap<>();
        for (Map.Entry<String, String> entry : translations.entrySet()) {
            reverseTranslations.put(entry.getValue(), entry.getKey());
        }
    }

    /**
     * Synchronized so concurrent first calls build only one instance; neither map is modified
     * after construction.
     */
    public static synchronized Translator getInstance() {
        if (instance == null) {
            instance = new Translator();
        }
        return instance;
    }

    /**
     * In Vietnamese mode, "View" gives "Xem"; otherwise "Xem" gives "View". Text already in the
     * target language, or not listed, is returned as-is.
     */
    public String translate(String text) {
        if (AppConfig.isVietnamese()) {
            String translation = translations.get(text);
            return translation != null ? translation : text;
        } else {
            // Chạy ngược khi không phải là Vi
            String originalText = reverseTranslations.get(text);
            return originalText != null ? originalText : text;
        }
    }

    /**
     * With isReverse, text is first mapped back to English and then translated. For example, "Xem"
     * in Vietnamese mode becomes "View" and then "Xem" again; in the other mode it becomes "View",
     * which translate leaves unchanged.
     */
    public String translateWithDirection(String text, boolean isReverse) {
        if (isReverse) {
            String originalText = reverseTranslations.get(text);
            text = originalText != null ? originalText : text;
        }
        return translate(text);
    }

}
