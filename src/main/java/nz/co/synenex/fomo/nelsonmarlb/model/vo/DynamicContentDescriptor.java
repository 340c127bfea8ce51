/*
 * Abstract content base that adds a local root File and a trusted-content flag, both null until
 * set.
 */
package nz.co.synenex.fomo.nelsonmarlb.model.vo;

import java.io.File;

public abstract class DynamicContentDescriptor extends ContentDescriptor {

    public File root = null;
    public Boolean isTrustedContent = null;
}
