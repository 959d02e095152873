package com.selnotia.biff;

import com.selnotia.draw.DirtyRect;
import com.selnotia.view.LayoutRequest;

/**
 * How an object is placed when its view lays it out: the object, its role and policy as a layout
 * request names them, its position among the objects laid out together, how it attaches to its
 * cells, and the rectangle it takes.
 */
public class LayoutBinding {

	/**
	 * The binding an object is laid out after: its place follows that binding's.
	 */
	public static class BindingRef {
		private final LayoutBinding target;

		public BindingRef(LayoutBinding target) {
			this.target = target;
		}

		public LayoutBinding getTarget() {
			return target;
		}
	}

	private final Object owner;
	private final LayoutRequest.Role role;
	private final LayoutRequest.Policy policy;
	private final int positionIndex;
	private final int attachMode;
	private final DirtyRect rect;

	public LayoutBinding(Object owner, LayoutRequest.Role role, LayoutRequest.Policy policy, int positionIndex, int attachMode, DirtyRect rect) {
		this.owner = owner;
		this.role = role;
		this.policy = policy;
		this.positionIndex = positionIndex;
		this.attachMode = attachMode;
		this.rect = rect;
	}

	public Object getOwner() {
		return owner;
	}

	public LayoutRequest.Role getRole() {
		return role;
	}

	public LayoutRequest.Policy getPolicy() {
		return policy;
	}

	public int getPositionIndex() {
		return positionIndex;
	}

	public int getAttachMode() {
		return attachMode;
	}

	public DirtyRect getRect() {
		return rect;
	}

	/**
	 * The layout request that places the object as bound.
	 */
	public LayoutRequest toRequest() {
		return new LayoutRequest(owner, role, policy, rect != null ? rect.getWidth() : 0, rect != null ? rect.getHeight() : 0, rect);
	}
}
