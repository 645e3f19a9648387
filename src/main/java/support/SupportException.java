package support;

/**
 * Unchecked exception carrying a message.
 */
public class SupportException extends RuntimeException {

	/**
	 * Unchecked, so callers need not declare or catch it.
	 */
	public SupportException(String msg) {
		super(msg);
	}
}
