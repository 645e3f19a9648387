package util.bits;

import java.util.Arrays;

/**
 * A simple, fast array of bits, represented compactly by an array of ints internally.
 */
public final class BitArray implements Cloneable {

	private int[] bits;
	private int size;

	public BitArray() {
		this.size = 0;
		this.bits = new int[1];
	}

	BitArray(int[] bits, int size) {
		this.bits = bits;
		this.size = size;
	}

	private void ensureCapacity(int size) {
		// Capacity in bits is words times 32; it grows to exactly the words needed, so 33 bits
		// take 2 ints.
		if (size > bits.length << 5) {
			int[] newBits = wordCount(size);
			System.arraycopy(bits, 0, newBits, 0, bits.length);
			bits = newBits;
		}
	}

	private static int[] wordCount(int num) {
		// Rounds up: 1 to 32 bits need one int, 33 need two.
		return new int[(num + 31) / 32];
	}

	public void addBit(boolean bit) {
		ensureCapacity(size + 1);
		if (bit) {
			// Bit i lives in int i/32 at position i&31, low bit first; bit 37 is int 1, mask 1<<5.
			bits[this.size / 32] |= 1 << (this.size & 0x1F);
		}
		this.size++;
	}

	public void addAll(BitArray other) {
		int otherSize = other.size;
		ensureCapacity(size + otherSize);
		for (int i = 0; i < otherSize; i++) {
			addBit(other.getBit(i));
		}
	}

	/**
	 * Add lower numBits of value into this
	 */
	public void addBits(int value, int numBits) {
		if (numBits < 0 || numBits > 32) {
			throw new IllegalArgumentException("Num bits must be between 0 and 32");
		}
		ensureCapacity(size + numBits);
		// The highest of the low numBits goes first: value 0b101 with numBits 3 adds 1, 0, 1.
		for (int numBitsLeft = numBits; numBitsLeft > 0; numBitsLeft--) {
			addBit(((value >> (numBitsLeft - 1)) & 0x01) == 1);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof BitArray)) {
			return false;
		}
		BitArray other = (BitArray) o;
		return size == other.size && Arrays.equals(bits, other.bits);
	}

	@Override
	public int hashCode() {
		return 31 * size + Arrays.hashCode(bits);
	}

	/**
	 * @param i bit to get
	 * @return true iff bit i is set
	 */
	public boolean getBit(int i) {
		return (bits[i / 32] & (1 << (i & 0x1F))) != 0;
	}

	public int getSize() {
		return size;
	}

	public int getByteCount() {
		// Rounds up to whole bytes: 9 bits need 2.
		return (size + 7) / 8;
	}

	/**
	 * @param bitOffset first bit to start writing
	 * @param array     array to write into
	 * @param offset    position in array to start writing
	 * @param numBytes  how many bytes to write
	 */
	public void copyToBytes(int bitOffset, byte[] array, int offset, int numBytes) {
		for (int i = 0; i < numBytes; i++) {
			int theByte = 0;
			for (int j = 0; j < 8; j++) {
				if (getBit(bitOffset)) {
					// The first bit read becomes the byte's high bit, so bits 1,0,0,0,0,0,0,0 give
					// 0x80.
					theByte |= 1 << (7 - j);
				}
				bitOffset++;
			}
			array[offset + i] = (byte) theByte;
		}
	}

	@Override
	public BitArray clone() {
		return new BitArray(bits.clone(), size);
	}

	public void xor(BitArray value) {
		if (size != value.size) {
			throw new IllegalArgumentException("Sizes don't match");
		}
		for (int i = 0; i < bits.length; i++) {
			// Unused bits of the last word are zero on both sides and stay zero.
			bits[i] ^= value.bits[i];
		}
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder(size + size / 8 + 1);
		for (int i = 0; i < size; i++) {
			// A space goes before every group of 8 bits, including the first.
			if ((i & 0x07) == 0) {
				result.append(' ');
			}
			result.append(getBit(i) ? 'X' : '.');
		}
		return result.toString();
	}
}
