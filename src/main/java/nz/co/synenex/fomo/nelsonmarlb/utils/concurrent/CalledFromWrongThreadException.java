/*
 * Unchecked exception that carries only a message and can be thrown without being declared.
 */
package nz.co.synenex.fomo.nelsonmarlb.utils.concurrent;

public class CalledFromWrongThreadException extends RuntimeException {

    private static final long serialVersionUID = -2198043386254966905L;

    public CalledFromWrongThreadException(String msg) {
        super(msg);
    }
}
