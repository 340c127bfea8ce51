/*
 * Empty injectable singleton with only an injectable no-argument constructor.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PersistenceUtils
{
	@Inject
	public PersistenceUtils()
	{
	}
	
}
