/*
 * An immutable record of one resource's href, type, length and md5, ordered by length.
 */
package nz.co.synenex.fomo.nelsonmarlb.model.vo;

public class Resource implements Comparable<Resource> {

    public final String href;
    public final String type;
    public final int length;
    public final String md5;

    public Resource(String href, String type, int length, String md5) {
        this.href = href;
        this.type = type;
        this.length = length;
        this.md5 = md5;
    }

    @Override
    public int compareTo(Resource another) {
        // Orders by descending length. With lengths 10 and 20 the call returns 1, so the longer
        // one sorts first. A null argument also returns 1, and equal lengths give 0 whatever the
        // href.
        return (another == null || length < another.length) ? 1 : (length > another.length) ? -1 : 0;
    }
}
