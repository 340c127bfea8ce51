/*
 * Holds a list of content descriptors alongside a separate total item count.
 */
package nz.co.synenex.fomo.nelsonmarlb.model.vo;

import java.util.List;

public class ElementsDescriptor extends EntityDescriptor {

    public Integer totalNumberOfItems = null;
    public List<ContentDescriptor> elements = null;
}
