/*
 * Session state for expect-style waiting and recording: a timeout clock, a stack of master
 * threads, a GUI flag and an optional record file. Waits run through checkTimeout or pause into
 * waitFor, which sleeps on the inherited stateLock in slices of at most 20 ms and throws once the
 * deadline has passed. Recording writes nothing until openRecordFile succeeds, and closeRecordFile
 * ends it. getOption reads and sets these options by name.
 */
package BelvoVik;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class ExpectSession extends BaseSession {
    /**
     * False only when loading java.awt.EventQueue throws, since Class.forName never returns null;
     * it seeds guiAvailable in the constructor.
     */
    private static boolean awtAvailable;

    static final int MODE_CLIENT = 0;
    static final int MODE_SERVER = 1;
    static final int MODE_INFO = 2;
    static final String[] levelNames = {
      "CLIENT", "SERVER", "INFO"
    };

    protected static PlatformSupport implementation;
    protected static int platformLevel = 1;
    static {
      awtAvailable = true;
      try {
        awtAvailable = Class.forName("java.awt.EventQueue") != null;
      } catch (ClassNotFoundException | NoClassDefFoundError ex) {
        awtAvailable = false;
      }
    }

    static int getPlatformLevel() {
       return platformLevel;
    }

    private static boolean isSupportedJdk(int jdk) {
        boolean supported = jdk <= JdkInfo.currentJdk;
        if (!supported) {
            System.err.println(
                "Cannot simulate JDK " + jdk + ". " +
                "Current JDK is " + System.getProperty("java.version", "unknown") + ".");
         }
        return supported;
    }

    /**
     * A level below 2 selects LegacyJdkSupport, 2 or 3 selects Jdk2Support, and 4 and above
     * selects Jdk4Support; a level above currentJdk only prints to stderr and leaves
     * implementation as it was.
     */
    private static void selectImplementation(int jdk) {
      if (isSupportedJdk(jdk)) {
        if (jdk < 2){
          implementation = new LegacyJdkSupport();
        } else if (jdk < 4) {
          implementation = new Jdk2Support();
        } else {
          implementation = new Jdk4Support();
        }
      }
    }
    static {
      // Static blocks run in source order, so this runs after awtAvailable is set; passing
      // JdkInfo.currentJdk means isSupportedJdk always passes here.
      selectImplementation(JdkInfo.currentJdk);
    }
    static PlatformSupport getImplementation() {
       return implementation;
    }

    protected SessionOwner owner = null;
    protected int timeoutValue = 0;
    protected long lastTimestamp = 0;
    protected boolean absoluteTimeout = false;
    protected int timeoutMillis = 1000;
    protected Thread masterThread = null;
    /**
     * Masters replaced by setThread, most recent last, restored by popThread; entries may be null.
     */
    private Vector threadStack = new Vector();
    protected boolean synchronizeEvents = false;
    private boolean useMasterThread = true;
    private boolean guiAvailable = false;
    private boolean useCustomQueue = true;
    private String recordFileName = "";
    private FileOutputStream recordStream = null;

    protected void setUseMasterThread(boolean use) {
      this.useMasterThread = use;
    }
    protected boolean isUseMasterThread() {
      return useMasterThread;
    }
    protected void setSynchronizeEvents(boolean synchronize) {
        synchronizeEvents = synchronize;
    }
    protected boolean isSynchronizeEvents() {
        return synchronizeEvents;
    }

    /**
     * Has an effect only when UseMasterThread is on.
     */
    void runMasterThread() {
      if (useMasterThread) {
        setThread(ThreadUtil.current());
      }
    }
    Thread getThread() {
      return masterThread;
    }
    /**
     * Pushes the old master, even null, only when the thread changes, so setThread with the
     * current master pushes nothing and the next popThread restores an older entry.
     */
    void setThread(Thread t) {
      if (masterThread != t) {
        threadStack.addElement(masterThread);
        masterThread = t;
      }
    }
    void popThread() {
      if (threadStack.size() > 0) {
        masterThread = (Thread) threadStack.elementAt(threadStack.size() - 1);
        threadStack.removeElementAt(threadStack.size() - 1);
      } else {
        masterThread = null;
      }
    }

    ExpectSession(Object baseObject) {
        super(baseObject);
        
        try {
            this.setGuiAvailable(awtAvailable);
        } catch(ExceptionUtil ignored){}
    }

    /**
     * For a query the current value comes back as text; otherwise the value is applied and an
     * empty string is returned. Names not matched here go to the superclass.
     */
    @Override
    protected String getOption(OptionRequest opt) throws ExceptionUtil {
        if (opt.matches("AbsoluteTimeout")) {
            if (opt.isQuery()) return "" + isAbsoluteTimeout();
            setAbsoluteTimeout(opt.booleanValue());
        } else if (opt.matches("UseMasterThread")) {
            if (opt.isQuery()) return "" + isUseMasterThread();
            setUseMasterThread(opt.booleanValue());
        } else if (opt.matches("SynchronizeEvents")) {
            if (opt.isQuery()) return "" + isSynchronizeEvents();
            setSynchronizeEvents(opt.booleanValue());
        } else if (opt.matches("TimeoutInMilliseconds")) {
            // timeoutMillis is the unit of timeoutValue, 1000 for seconds and 1 for milliseconds;
            // the query reports true only for 1.
            if (opt.isQuery()) return "" + (timeoutMillis == 1);
            timeoutMillis = opt.booleanValue() ? 1 : 1000;
        } else if (opt.matches("GuiAvailable")) {
            if (opt.isQuery()) return "" + isGuiAvailable();
            setGuiAvailable(opt.booleanValue());
        } else if (opt.matches("RecordToFile")) {
            if (opt.isQuery()) return getRecordFileName();
            setRecordFileName(opt.stringValue());
        } else if (opt.matches("UseCustomAWTEventQueue")) {
            if (opt.isQuery()) return "" + isUseCustomQueue();
            setUseCustomQueue(opt.booleanValue());
        } else {
            return super.getOption(opt);
        }
        return "";
    }

    public void setAbsoluteTimeout(boolean absoluteTimeout) {
        this.absoluteTimeout = absoluteTimeout;
    }

    public boolean isAbsoluteTimeout() {
        return this.absoluteTimeout;
    }

    public void setRecordFileName(String recordFileName) {
        this.recordFileName = recordFileName;
    }

    public String getRecordFileName() {
        return this.recordFileName;
    }

    public void setTimeout(int timeout) {
      synchronized (stateLock) {
          this.timeoutValue = timeout;
          ThreadUtil.wake(stateLock);
      }
    }
    public int getTimeout() {
        return this.timeoutValue;
    }

    public boolean isUseCustomQueue() {
      return useCustomQueue;
    }

    public void setUseCustomQueue(boolean useCustomQueue) {
      this.useCustomQueue = useCustomQueue;
    }

    /**
     * Under stateLock it takes the caller as master when synchronizeEvents is set, restarts the
     * timeout clock and drops pendingResult.
     */
    void resetState() {
        synchronized (stateLock) {
            if (synchronizeEvents) {
              this.runMasterThread();
            }
            this.resetTimestamp();
            pendingResult = null;
        }
    }

    void resetTimestamp() {
        this.lastTimestamp = this.timeoutValue == 0 ? 0 : System.currentTimeMillis();
    }

    public void interruptWait() throws ExceptionUtil {
        this.interrupt();
    }

    /**
     * Raises code 301 and wakes stateLock, the lock that waitFor sleeps on.
     */
    void interrupt() {
        synchronized (stateLock) {
            this.raise(new ExceptionUtil(301, "Interrupted."));
            ThreadUtil.wake(stateLock);
        }
    }

    @Override
    public void onStatusChanged(boolean open) {
      if (open && !this.busy) {
        interrupt();
      }
    }

    @Override
    public void setGuiAvailable(boolean guiAvailable) throws ExceptionUtil {
        synchronized (stateLock) {
            this.guiAvailable = guiAvailable;
        }
    }
    public boolean isGuiAvailable() {
        return guiAvailable;
    }

    /**
     * A relative timeout restarts a running clock from now; an absolute one keeps its start, and a
     * clock at 0 stays off.
     */
    public void onTimeoutChanged(int timeoutValue) {
        if (!this.absoluteTimeout && lastTimestamp != 0) {
            this.resetTimestamp();
        }
    }

    public void pause() throws ExceptionUtil {
        this.waitFor(50);
    }

    /**
     * Passes the milliseconds left until lastTimestamp + timeoutValue * timeoutMillis: with
     * timeoutValue 5 in seconds started at t, this gives 10 at t+4990 and -1 at t+5001, which
     * throws; with the clock at 0 it passes 100.
     */
    void checkTimeout() throws ExceptionUtil {
        this.waitFor(lastTimestamp == 0 ? 100
            : (int) ((lastTimestamp + this.timeoutValue * this.timeoutMillis) - System.currentTimeMillis()));
    }

    /**
     * A negative time throws code 201 before any wait; otherwise checkPending runs before and
     * after the sleep, and JdkInfo.register is called when guiAvailable is set.
     */
    void waitFor(int time) throws ExceptionUtil {
      synchronized (stateLock) {
        if (time < 0) {
            throw new ExceptionUtil(201, "Timeout.");
        }
        checkPending();
        if (guiAvailable) {
          JdkInfo.register(this);
        }
        // wait at most 20 ms per call
        if (time > 0) {
            // Capped at 20 ms, so checkTimeout's 100 ms sleeps 20 ms per call and callers loop; a
            // time of 0 skips the sleep.
            ThreadUtil.waitOn(stateLock, time > 20 ? 20 : time);
        }
        checkPending();
      }
    }

    void openRecordFile() {
        closeRecordFile();
        if (recordFileName.length() > 0) {
            try {
                // Append mode, so recordings add to an existing file; an empty name leaves
                // recording off.
                recordStream = new FileOutputStream(recordFileName, true);
            } catch (IOException x) {
                throw new ExceptionUtil(303, "Error opening file to record.");
            }
        }
    }

    /**
     * Close errors are ignored; recordStream is nulled in finally so later record calls write
     * nothing.
     */
    void closeRecordFile() {
      if (recordStream != null) {
        try {
          recordStream.close();
        } catch (IOException x) {
        } finally {
          recordStream = null;
        }
      }
    }

    void recordData(int mode, byte[] data) {
        recordOutput(mode, data, 0, data.length);
    }

    void recordOutput(int mode, byte[] data, int offset, int length) {
        recordOutputWithText(mode, data, offset, length, "");
    }

    /**
     * Writes only with an open file and some data or extra text; CLIENT output becomes an expect
     * -exact line, SERVER output a send -nonewline line, and INFO writes nothing.
     */
    void recordOutputWithText(int mode, byte[] data, int offset, int length, String extraText) {
        if (recordStream != null && (length > 0 || extraText.length() > 0)) {
            try {
                switch (mode) {
                    case MODE_CLIENT :
                        recordStream.write(ByteText.ascii("\r\nexpect -exact \""));
                        writeEscaped(ByteText.copyOf(data, offset, length));
                        writeEscaped(ByteText.toBytes(extraText));
                        recordStream.write(ByteText.ascii("\"\r\n"));
                        break;
                    case MODE_SERVER :
                        recordStream.write(ByteText.ascii("\r\nsend -nonewline \""));
                        writeEscaped(ByteText.copyOf(data, offset, length));
                        writeEscaped(ByteText.toBytes(extraText));
                        recordStream.write(ByteText.ascii("\"\r\n"));
                        break;
                }
            } catch (IOException x) {
                throw new ExceptionUtil(304, "Error writing recorded data to file.");
            }
        }
    }

    /**
     * CR, LF and bytes 0x20 to 0x7A pass through, with backslash, dollar, quote and square
     * brackets preceded by a backslash; every other byte becomes a backslash and three octal
     * digits.
     */
    void writeEscaped(byte[] data) {
        try {
            for (int i = 0; i < data.length; ++i) {
                char c = (char) data[i];
                if (c == '\n' || c == '\r' || (c >= 0x20 && c <= 0x7A)) {
                    if (c == '\\' || c == '$' || c == '"' || c == '{'
                                   || c == '}' || c == '[' || c == ']') {
                        recordStream.write(ByteText.ascii("\\"));
                    }
                    recordStream.write(c);
                } else {
                    // Masking each shift keeps the digits in range for negative bytes: -1 (0xFF)
                    // gives \377, and a tab byte 0x09 gives \011.
                    String escape = "\\" + (data[i] >> 6 & 3) + (data[i] >> 3 & 7)
                                                               + (data[i] >> 0 & 7);
                    recordStream.write(ByteText.ascii(escape));
                }
            }
        } catch (IOException x) {
            throw new ExceptionUtil(304, "Error writing recorded data to file.");
        }
    }
}
