/*
 * Presents a ProcessingEngine through the XmlSource interface: each accessor forwards to an engine
 * property or to one of two ParameterBlocks the engine holds, here the first and the second block.
 * Setters taking arrays pass clones or ByteUtil.copyRange results, and checked BaseExceptions are
 * rethrown as unchecked RuntimeWrapperExceptions. notifyListener relays codes and messages to an
 * optional ResultListener.
 */
package BelvoVik;

import java.io.InputStream;

public class XmlSourceWrapper implements XmlSource {
	/**
	 * Built once in the constructor and used by every accessor; only commit checks it for null.
	 */
	private ProcessingEngine engine = null;
	/**
	 * May be null, in which case notifications are dropped.
	 */
	private ResultListener listener = null;
	public XmlSourceWrapper(){
		// Starts with no listener; one can be attached later with setListener.
		this(null);
	}
	public XmlSourceWrapper(ResultListener listener) {
		this.listener = listener;
		try {
			// The wrapper passes itself in both constructor argument positions.
			engine = new ProcessingEngine(this, this);
			// The initializing flag is raised around the default settings below and lowered
			// afterwards.
			engine.initializing = true;
			// Defaults are third flag off, empty string, empty byte array, empty fourth string,
			// then first and second flags off; a BaseException stops the remaining defaults and is
			// ignored.
			engine.setThirdFlag(false);
			engine.setString("");
			engine.setBytes(new byte[0]);
			engine.setFourthString("");

			engine.setFirstFlag(false);
			engine.setSecondFlag(false);
		} catch (BaseException e) {

		}
		engine.initializing = false;
	}
	public void setListener(ResultListener listener){
		this.listener = listener;
	}
	public String getString() {
		return engine.getString();
	}
	public void setString(String value) {
		try {
			engine.setString(value);
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public byte[] getBytes() {
		// Returned as the engine holds it; unlike the setters, these getters pass arrays out
		// without copying.
		return engine.getBytes();
	}
	public void setBytes(byte[] data) {
		try {
			// clone makes a shallow array copy, so later changes to the caller's array do not
			// reach the engine; null is passed on as null.
			engine.setBytes(data != null ? data.clone() : null);
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void setBytes(byte[] data,int offset,int length) {
		try {
			// Range variants hand data, offset and length to ByteUtil.copyRange and give the
			// engine its result instead of the caller's array.
			engine.setBytes(ByteUtil.copyRange(data,offset,length));
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}

	public void setStringAsBytes(String value) {
		try {
			// String.getBytes uses the platform default charset, so stored bytes can differ
			// between machines; a null value throws NullPointerException, which is not wrapped
			// because only BaseException is caught.
			engine.setBytes(value.getBytes());
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void clearFirst() {
		try {
			// Null removes the first block, while resetFirst installs an empty ParameterBlock.
			engine.setFirstBlock(null);
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}

	}
	public void resetFirst() {
		try {
			engine.setFirstBlock(new ParameterBlock());
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void setFirst(byte[] first, byte[] second, byte[] third) {
		try {
			// Each of the three arrays is cloned on its own, and null ones stay null in the new
			// block.
			engine.setFirstBlock(new ParameterBlock(first != null ? first.clone() : null,
					second != null ? second.clone() : null,
					third != null ? third.clone() : null));
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void setFirstWithFour(byte[] first, byte[] second, byte[] third,
							 byte[] fourth) {
		try {
			// Same as setFirst with a fourth array, passed to the four-argument ParameterBlock
			// constructor.
			engine.setFirstBlock(new ParameterBlock(first != null ? first.clone() : null,
					second != null ? second.clone() : null,
					third != null ? third.clone() : null,
					fourth != null ? fourth.clone() : null));
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public byte[] getFirstData() {
		// These accessors call into the block the engine currently holds rather than replacing it,
		// so they change a block set earlier by setFirst, setFirstWithFour or resetFirst.
		return engine.getFirstBlock().getFirstData();
	}
	public void setFirstData(byte[] data) {
		try {
			engine.getFirstBlock().setFirstData(
					data != null ? data.clone() : null);
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void setFirstData(byte[] data, int offset, int length) {
		try {
			engine.getFirstBlock().setFirstData(ByteUtil.copyRange(data,offset,length));
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void setFirstStringData(String value) {
		try {
			engine.getFirstBlock().setFirstData(value.getBytes());
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public byte[] getSecondData() {
		// Despite the name, the Second accessors read and write the second slot of the first
		// block.
		return engine.getFirstBlock().getSecondData();
	}
	public void setSecondData(byte[] data) {
		try {
			engine.getFirstBlock().setSecondData(
					data != null ? data.clone() : null);
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void setSecondData(byte[] data, int offset, int length) {
		try {
			engine.getFirstBlock().setSecondData(ByteUtil.copyRange(data,offset,length));
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void setSecondStringData(String value) {
		try {
			engine.getFirstBlock().setSecondData(value.getBytes());
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public String getSecondString() {
		// getSecondString, getSecondHex and getSecondBase64 all read the first block's second slot
		// through different block methods.
		return engine.getFirstBlock().getSecondString();
	}
	public void setSecondText(String value) {
		try {
			engine.getFirstBlock().setSecondText(value);
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public String getSecondHex() {
		return engine.getFirstBlock().getSecondHex();
	}
	public void setSecondHexText(String value) {
		try {
			engine.getFirstBlock().setSecondHexText(value);
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public byte[] getSecondBase64() {
		return engine.getFirstBlock().getSecondBase64();
	}
	public void setSecondBase64(byte[] data) {
		try {
			engine.getFirstBlock().setSecondBase64(
					data != null ? data.clone() : null);
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void setSecondBase64(byte[] data, int offset, int length) {
		try {
			engine.getFirstBlock().setSecondBase64(ByteUtil.copyRange(data,offset,length));
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void setSecondBase64Text(String value) {
		try {
			// The text form passes the string's raw bytes to setSecondBase64, the same call the
			// array forms use.
			engine.getFirstBlock().setSecondBase64(value.getBytes());
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public byte[] getThirdData() {
		// Third accessors map to the first block's third slot.
		return engine.getFirstBlock().getThirdData();
	}
	public void setThirdData(byte[] data) {
		try {
			engine.getFirstBlock().setThirdData(
					data != null ? data.clone() : null);
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void setThirdData(byte[] data, int offset, int length) {
		try {
			engine.getFirstBlock().setThirdData(ByteUtil.copyRange(data,offset,length));
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void setThirdStringData(String value) {
		try {
			engine.getFirstBlock().setThirdData(value.getBytes());
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public String getFourthString() {
		// The fourth string and data live on the engine itself rather than in a block, and no
		// setter for the fourth data is offered here.
		return engine.getFourthString();
	}
	public void setFourthString(String value) {
		try {
			engine.setFourthString(value);
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public byte[] getFourthData() {
		return engine.getFourthData();
	}
	public boolean isFourthFlag() {
		return engine.isFourthFlag();
	}

	public void setFirstFlag(boolean flag) {
		try {
			engine.setFirstFlag(flag);
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void clearSecond() {
		try {
			// Second-block counterpart of clearFirst; resetSecond installs an empty block.
			engine.setSecondBlock(null);
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void resetSecond() {
		try {
			engine.setSecondBlock(new ParameterBlock());
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void setSecond(byte[] first, byte[] second, byte[] third) {
		try {
			engine.setSecondBlock(new ParameterBlock(
					first != null ? first.clone() : null,
					second != null ? second.clone() : null,
					third != null ? third.clone() : null));
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void setSecondWithFour(byte[] first, byte[] second, byte[] third,
							  byte[] fourth) {
		try {
			engine.setSecondBlock(new ParameterBlock(
					first != null ? first.clone() : null,
					second != null ? second.clone() : null,
					third != null ? third.clone() : null,
					fourth != null ? fourth.clone() : null));
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public byte[] getSecondPart() {
		// Naming shifts for the second block: SecondPart is its first slot, ThirdPart its second
		// and FourthPart its third.
		return engine.getSecondBlock().getFirstData();
	}
	public void setSecondPart(byte[] data) {
		try {
			engine.getSecondBlock().setFirstData(
					data != null ? data.clone() : null);
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void setSecondPart(byte[] data, int offset, int length) {
		try {
			engine.getSecondBlock().setFirstData(ByteUtil.copyRange(data,offset,length));
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void setSecondPartText(String value) {
		try {
			engine.getSecondBlock().setFirstData(value.getBytes());
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public byte[] getThirdPart() {
		return engine.getSecondBlock().getSecondData();
	}
	public void setThirdPart(byte[] data) {
		try {
			engine.getSecondBlock().setSecondData(
					data != null ? data.clone() : null);
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void setThirdPart(byte[] data, int offset, int length) {
		try {
			engine.getSecondBlock().setSecondData(ByteUtil.copyRange(data,offset,length));
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void setThirdPartText(String value) {
		try {
			engine.getSecondBlock().setSecondData(value.getBytes());
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public String getThirdPartString() {
		// ThirdPartString, ThirdPartHex and ThirdPartBase64 all address the second block's second
		// slot.
		return engine.getSecondBlock().getSecondString();
	}
	public void setThirdPartString(String value) {
		try {
			engine.getSecondBlock().setSecondText(value);
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public String getThirdPartHex() {
		return engine.getSecondBlock().getSecondHex();
	}
	public void setThirdPartHex(String value) {
		try {
			engine.getSecondBlock().setSecondHexText(value);
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public byte[] getThirdPartBase64() {
		return engine.getSecondBlock().getSecondBase64();
	}
	public void setThirdPartBase64(byte[] data) {
		try {
			engine.getSecondBlock().setSecondBase64(
					data != null ? data.clone() : null);
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void setThirdPartBase64(byte[] data, int offset, int length) {
		try {
			engine.getSecondBlock().setSecondBase64(ByteUtil.copyRange(data,offset,length));
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void setThirdPartBase64Text(String value) {
		try {
			engine.getSecondBlock().setSecondBase64(value.getBytes());
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public byte[] getFourthPart() {
		// FourthPart reads the second block's third slot.
		return engine.getSecondBlock().getThirdData();
	}
	public void setFourthPart(byte[] data) {
		try {
			engine.getSecondBlock().setThirdData(
					data != null ? data.clone() : null);
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void setFourthPart(byte[] data, int offset, int length) {
		try {
			engine.getSecondBlock().setThirdData(ByteUtil.copyRange(data,offset,length));
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void setFourthPartText(String value) {
		try {
			engine.getSecondBlock().setThirdData(value.getBytes());
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public boolean isFirstFlagSet() {
		return engine.isFirstFlagSet();
	}
	public void setSecondFlag(boolean flag) {
		try {
			engine.setSecondFlag(flag);
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public String getXPathValue(String xpath) {
		try {
			// The engine evaluates the XPath; its BaseException is wrapped like the setters'.
			return engine.getXPathValue(xpath);
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}

	public void reset() {
		try {
			// reset, finish, flush, close and setStream forward unchanged to the engine; no call
			// order is checked here.
			engine.reset();
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void finish() {
		try {
			engine.finish();
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void flush() {
		try {
			engine.flush();
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void close() {
		try {
			engine.close();
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void setStream(InputStream stream){
		try {
			engine.setStream(stream);
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}
	public void commit() {
		try {
			// The only null check on engine, so commit does nothing when engine is null.
			if(engine != null) {
				engine.commit();
			}
		} catch (BaseException _e) {
			throw new RuntimeWrapperException(_e);
		}
	}

	public void notifyListener(int code, String message) {
		// Does nothing without a listener; otherwise code and message are passed on unchanged.
		if(listener != null)
			listener.onNotify(code,message);
	}
}
