/*
 * Exception for parsing failures that logs its message or cause under the PARSING category when it
 * is constructed.
 */
package nz.co.synenex.fomo.nelsonmarlb.utils;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;

public class EntityDeliveryServiceParserException extends Exception {
 
	private static final long serialVersionUID = 1L;

	/**
	 * Logging happens even if the exception is never thrown.
	 */
	public EntityDeliveryServiceParserException(String message) {
		super(message);
		DpsLog.e(DpsLogCategory.PARSING, message);
	}

	public EntityDeliveryServiceParserException(Throwable exception) {
		super(exception);
		DpsLog.e(DpsLogCategory.PARSING, exception);
	}
		
}
