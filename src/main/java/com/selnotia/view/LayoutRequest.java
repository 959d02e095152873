/*
 * Mutable holder for one layout request, with all public fields: target object, role, policy,
 * size, dirty rectangle, flags and a done marker. Roles and policies are CodedObject subclasses,
 * and their predefined values are the constants below.
 */
package com.selnotia.view;

import com.selnotia.draw.DirtyRect;
import com.selnotia.print.InteractionState;
import com.selnotia.util.CodedObject;

public class LayoutRequest {

	public static class Policy extends CodedObject {}

	public static class Role   extends CodedObject {}

	public static final Role ROLE_PRIMARY   = new Role();
	public static final Role ROLE_SECONDARY = new Role();
	public static final Role ROLE_HEADER    = new Role();
	public static final Role ROLE_FOOTER    = new Role();
	public static final Role ROLE_LABEL     = new Role();
	public static final Role ROLE_VALUE     = new Role();
	public static final Role ROLE_EXTRA     = new Role();

	public static final Policy POLICY_DEFAULT = new Policy();

	public LayoutRequest(InteractionState state, Role role) {

		// Copies target, policy, width, height and bounds out of the interaction state, which must
		// be non-null.
		this(state.getTarget(), role, state.getPolicy(), state.getWidth(), state.getHeight(), state.getBounds());
	}
	public LayoutRequest(Object target, Role role, Policy policy, 
							int width, int height, DirtyRect bounds) {

		this.target = target;
		this.role   = role;
		this.policy = policy;
		this.width  = width;
		this.height = height;
		this.bounds = bounds;
	}

	public Object     target;
	public Policy     policy;
	public Role         role;
	public int         width;
	public int        height;
	public DirtyRect  bounds;
	public int         flags;

	/**
	 * Starts false; isDone only reads it, and nothing in this class sets it.
	 */
	public boolean     done;

    public boolean isDone() {
	return this.done;
    }
}
