package support;

public class RateLimiter {

	private long lastTime = 0; 
	
	/**
	 * Returns true while called again within 1000 / permitsPerSecond ms;
	 * otherwise restarts the interval and returns false.
	 */
	public boolean tryAcquire(int permitsPerSecond) {
		// Integer division gives the interval: 3 gives 333 ms, above 1000 gives 0, and 0 throws
		// ArithmeticException.
		if ((System.currentTimeMillis() - lastTime) > (1000/permitsPerSecond)) {
			lastTime = System.currentTimeMillis();
			return false;
		} else {
			return true;
		}
	}
	
	public void reset() {
		// The next tryAcquire call then returns false.
		lastTime = 0;
	}
}
