/*
 * Pairs a LoadAt lookup type with its target, both fixed at construction.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.controller;

public class LoadAtTarget
{
	public final LoadAt.Type type;
	public final LoadAt.Target target;
	
	public LoadAtTarget(LoadAt.Type type, LoadAt.Target target)
	{
		this.type = type;
		this.target = target;
	}
}
