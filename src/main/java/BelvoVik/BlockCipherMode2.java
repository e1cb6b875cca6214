/*
 * Base for a block cipher mode that keeps the block size, output length, mode code, padding code
 * and its own copy of the IV. processBlocks checks that both arrays can hold the range and trims
 * the length to whole blocks where the mode needs it. processMode then passes the range to the
 * subclass method for that mode: 2 goes to ECB, 1 to CBC, 3 to CFB and 4 to OFB. processFinal is
 * left to subclasses to finish the stream.
 */
package BelvoVik;

abstract class BlockCipherMode2 implements CipherTransform {

	protected boolean initialized = false;
	protected boolean finished = false;
	protected int blockSize = 0;
	protected int outputLength = 0;
	protected byte[] buffer = null;
	protected byte[] iv = null;
	/**
	 * Mode code read by processMode; 2, the ECB branch, is used unless the constructor sets
	 * another.
	 */
	protected int mode = 2;
	protected int padding = 1;
	
	protected BlockCipherMode2(byte[] iv, int blockSize, int outputLength, int mode, int padding) {
		this.blockSize = blockSize;
		this.outputLength=outputLength;
		this.mode=mode;
		this.padding=padding;
		// The IV is cloned, so later changes to the caller's array do not reach this object.
		this.iv = iv != null ? iv.clone() : null;
		// Scratch buffer of exactly one block for subclasses to use.
		buffer = new byte[this.blockSize];
	}

	public boolean isInitialized() { return initialized; }

	public boolean isFinished() { return finished; }

	public int getBlockSize() { return this.blockSize; }

	public int getOutputLength() { return this.outputLength; }

	public int processBlocks(byte[] data, int offset, int length, byte[] dst, int dstOff) throws Exception {
		
		// The bounds checks use the length as given, before any trimming to whole blocks.
		if (offset + length > data.length) {
			throw new Exception("Input offset and length combination goes beyond bounds of array.");
		}
		
		if (dstOff + length > dst.length) {
			throw new Exception("Output offset and length combination goes beyond bounds of array.");
		}
		
		// modes 3 and 4 work on any length; the others only on whole blocks
		if (this.mode != 4 && this.mode != 3) {
			// Integer division drops the partial tail; for example, a blockSize of 16 and a length
			// of 37 give 32, and the last 5 bytes are not processed.
			length = (length / this.blockSize) * this.blockSize;
		}
		
		return processMode(data, offset, length, dst, dstOff);
	}
	
	public int processMode(byte[] data, int offset, int length, byte[] dst, int dstOff) throws Exception {
		
		if (this.mode == 2) {
			this.processEcb(data, offset, length, dst, dstOff);
		} else if (this.mode == 1) {
			this.processCbc(data, offset, length, dst, dstOff);
		} else if (this.mode == 3) {
			this.processCfb(data, offset, length, dst, dstOff);
		} else if (this.mode == 4) {
			this.processOfb(data, offset, length, dst, dstOff);
		}
		
		// Reports how many bytes were handed on, which after processBlocks is the trimmed length.
		return length;
	}
	
	public abstract byte[] processFinal(byte[] data, int offset, int length) throws Exception;
	
	protected abstract void processEcb(byte[] data, int offset, int length, byte[] dst, int dstOff) throws Exception;
	
	protected abstract void processCbc(byte[] data, int offset, int length, byte[] dst, int dstOff) throws Exception;
	
	protected abstract void processCfb(byte[] data, int offset, int length, byte[] dst, int dstOff) throws Exception;
	
	protected abstract void processOfb(byte[] data, int offset, int length, byte[] dst, int dstOff) throws Exception;
	
}
