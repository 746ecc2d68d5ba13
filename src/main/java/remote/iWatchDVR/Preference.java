/*
 * Holds viewing settings as plain mutable fields, each with a getter and setter. There is no
 * validation, so every getter returns exactly what was last set, or the field's initial value.
 */
package remote.iWatchDVR;

public class Preference {
    /**
     * getID returns -1 until setID is called.
     */
    private int id = -1;
    private int divide = 1;

    private int videoChbits = 1;
    private int audioChBits = 1;
    
    private int visualID = 0;

    /**
     * All three times start at 0, and the setters accept any long, so nothing here keeps the start
     * at or before the end.
     */
    private long markStartTime = 0;
    private long markEndTime = 0;
    private long timeBoundary = 0;
    /**
     * Starts false; both buttons in PopupWindowSearch set it to false again before opening a
     * search screen.
     */
    private boolean continueStream = false;
    
    /**
     * Host and port start as empty strings rather than null, and port is kept as text rather than
     * a number.
     */
    private String host = "";
    private String port = "";

    /**
     * Both start at 1, like videoChbits and audioChBits, but are stored separately; nothing here
     * copies one pair into the other.
     */
    private int lastActiveVideoChbits = 1;
    private int lastActiveAudioChbits = 1;
    
    /**
     * Package-private, so only code in remote.iWatchDVR can create one; every starting value comes
     * from the field initializers above.
     */
    Preference()
    {
    }
    
    public void setID(int id){
	this.id = id;
    }

    public int getID() {
	return id;
    }
    
    public void setDivide(int divide) {
        this.divide = divide;
    }
    
    public int getDivide() {
	return divide;
    }

    public void setVideoChbits(int videoChbits) {
	this.videoChbits = videoChbits;
    }
    
    public int getVideoChbits() {
	return videoChbits;
    }

    public void setAudioChBits(int audioChBits) {
	this.audioChBits = audioChBits;
    }
    
    public int getAudioChBits() {
	return audioChBits;
    }
    
    public void setVisualID(int visualID)
    {
        this.visualID = visualID;
    }
    
    public int getVisualID()
    {
        return visualID;
    }
    
    public void setMarkStartTime(long time)
    {
        markStartTime = time;
    }
    
    public long getMarkStartTime()
    {
        return markStartTime;
    }
    
    public void setMarkEndTime(long time)
    {
        markEndTime = time;
    }
    
    public long getMarkEndTime()
    {
        return markEndTime;
    }

    public void setTimeBoundary(long time)
    {
        timeBoundary = time;
    }
    
    public long getTimeBoundary()
    {
        return timeBoundary;
    }
    public void setContinueStream(boolean continueStream)
    {
        this.continueStream = continueStream;
    }
    
    public boolean getContinueStream()
    {
        return continueStream;
    }

    public void setHost(String host)
    {
      this.host = host;  
    }
    
    public String getHost()
    {
        return host;
    }
    
    public void setPort(String port)
    {
	this.port = port;
    }
    
    public String getPort()
    {
	return port;
    }
    
    public void setLastActiveVideoChbits(int lastActiveVideoChbits)
    {
        this.lastActiveVideoChbits = lastActiveVideoChbits;
    }
    
    public int getLastActiveVideoChbits()
    {
        return lastActiveVideoChbits;
    }
    
    public void setLastActiveAudioChbits(int lastActiveAudioChbits)
    {
        this.lastActiveAudioChbits = lastActiveAudioChbits;
    }

    public int getLastActiveAudioChbits()
    {
        return lastActiveAudioChbits;
    }
}
