package nz.co.synenex.fomo.nelsonmarlb.entitlement;

/**
 * The device registration response.
 */
public class RegisterDeviceResponse
{
    /**
     * Both values stay null until set, so callers must handle null.
     */
    public String deviceId = null;
    public String deviceTicket = null;
}
