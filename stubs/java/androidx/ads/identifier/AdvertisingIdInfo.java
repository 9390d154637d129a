/* Stand-in for the AndroidX advertising id info: an id and its limit-ad-tracking flag. */
package androidx.ads.identifier;

public class AdvertisingIdInfo
{
    private final String id;
    private final boolean limitAdTrackingEnabled;

    public AdvertisingIdInfo(String id, boolean limitAdTrackingEnabled)
    {
        this.id = id;
        this.limitAdTrackingEnabled = limitAdTrackingEnabled;
    }

    public String getId()
    {
        return id;
    }

    public boolean isLimitAdTrackingEnabled()
    {
        return limitAdTrackingEnabled;
    }
}
