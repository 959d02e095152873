package com.selnotia.biff;

import com.selnotia.util.AbstractArray;

/**
 * Binds the link of a control lazily, the first time it is needed.
 */
public class DeferredBinder extends AbstractArray implements LinkBinder
{
	private final ControlObj.Recipe source;

	private LinkBinding binding;

	/**
	 * Creates a deferred binder for the specified recipe
	 */
	public DeferredBinder(ControlObj.Recipe source)
	{
		this.source = source;
		binding = null;
	}

	/** The recipe of the control bound. */
	protected ControlObj.Recipe getSource()
	{
		return source;
	}

	/** A binder of the same recipe, not bound yet. */
	public com.selnotia.util.Copyable newInstance(com.selnotia.util.CopyInfo copyInfo)
	{
		return new DeferredBinder(source);
	}

	/**
	 * Override this in subclass to veto committing this link
	 *
	 * @return true if it is OK to persist the link contained in the
	 * source
	 */
	protected boolean commit()
	{
		return true;
	}

	/**
	 * Unbind from the previous binding allowing this to be used again
	 */
	public void reset()
	{
		binding = null;
	}

	/**
	 * Binds on the first call and does nothing on later calls until reset. The recipe is marked
	 * linked and prepared before it is bound. While commit refuses, nothing is stored, so every
	 * call builds the object unlinked again.
	 */
	public void ensureBound(int sheetNo, int objectId)
	{
		if (binding == null)
		{
			if (commit())
			{
				source.linked = true;
				source.prepareLink();
				binding = source.owner.getLinkTable().bind(source);
			}
			else
				// the link is not persisted, but the object is still built
				source.buildUnlinked();
		}
	}
}
