package app.media.codec;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.ArrayList;
import java.util.List;

public class CodecFinder {

	/**
	 * Lấy danh sách encoder hỗ trợ [mimeType]
	 */
	public static List<MediaCodecInfo> findEncoders(String mimeType) {
		return findEncodersByType(mimeType);
	}

	/**
	 * Lấy danh sách [MediaCodecInfo] tương ứng với các [mimeType] phù hợp
	 */
	private static List<MediaCodecInfo> findEncodersByType(String mimeType) {
		List<MediaCodecInfo> list = new ArrayList<>();
		// get codec information object list
		MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
		MediaCodecInfo[] codecInfos = codecList.getCodecInfos();
		for (MediaCodecInfo codec : codecInfos) {
			if (!codec.isEncoder()) {
				continue;
			}

			String[] supportedTypes = codec.getSupportedTypes();
			for (String mime : supportedTypes) {
				// The match ignores case. A codec is added once for each type string that matches,
				// so a codec that lists the same type twice appears twice.
				if (mime.equalsIgnoreCase(mimeType)) list.add(codec);
			}
		}
		return list;
	}

	/**
	 * Lấy danh sách hardware encoder codec
	 */
	public static List<MediaCodecInfo> getHardwareEncoders(String mimeType) {
		List<MediaCodecInfo> codecInfos = findEncoders(mimeType);
		List<MediaCodecInfo> list = new ArrayList<MediaCodecInfo>();
		for (MediaCodecInfo codecInfo : codecInfos) {
			String name = codecInfo.getName().toLowerCase();
			// Names containing "omx.google" or "sw" count as software. The software list holds
			// exactly these names, so the two lists together cover every encoder found.
			if (name.contains("omx.google") || name.contains("sw")) {
				continue;
			}
			list.add(codecInfo);
		}
		return list;
	}

	/**
	 * Lấy danh sách software encoder codec
	 */
	public static List<MediaCodecInfo> getSoftwareEncoders(String mimeType) {
		List<MediaCodecInfo> codecInfos = findEncoders(mimeType);
		List<MediaCodecInfo> list = new ArrayList<MediaCodecInfo>();
		for (MediaCodecInfo codecInfo : codecInfos) {
			String name = codecInfo.getName().toLowerCase();
			if (name.contains("omx.google") || name.contains("sw")) {
				list.add(codecInfo);
			}
		}
		return list;
	}

	/**
	 * Chế độ ưu tiên khi chọn codec
	 */
	public enum CodecPreference {
		FIRST_COMPATIBLE_FOUND,
		SOFTWARE,
		HARDWARE
	}
}
