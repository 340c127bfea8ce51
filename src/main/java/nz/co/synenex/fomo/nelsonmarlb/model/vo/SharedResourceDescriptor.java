/*
 * An entity descriptor for a shared resource that adds a last-modified value kept as a raw string.
 */
package nz.co.synenex.fomo.nelsonmarlb.model.vo;

public class SharedResourceDescriptor extends EntityDescriptor {

    public String lastModified = null;
}
