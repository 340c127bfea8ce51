/*
 * Holds the fields of a project info reply on top of those inherited from EntitlementResponse; the
 * map and metering object start empty, strings start null and numbers start at zero.
 */
package nz.co.synenex.fomo.nelsonmarlb.entitlement;

import java.util.HashMap;
import java.util.Map;

/**
 * The project info response.
 */
public class ProjectInfoResponse extends EntitlementResponse
{
    public Map<String, Integrator> integrators = new HashMap<>();
    public String recommendedIntegrator = null;
    public ArticlePreviewResponse metering = new ArticlePreviewResponse();
    public long duration = 0;
    public long timeStamp = 0;
    public String accessTicket = null;
    public String signature = null;
    public String signingKeyId = null;
    public String secureContentLevel = null;
}
