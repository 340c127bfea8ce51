/*
 * Places one card type at a top and a left value; all three fields start null.
 */
package nz.co.synenex.fomo.nelsonmarlb.model.vo;

public class IslandDescriptor {
    public Integer top = null;
    public Integer left = null;
    public String cardType = null;
}
