package com.selnotia.sheet;

/**
 * The options a sheet's data validations share, as the dataValidations element of a package gives
 * them: whether their prompts are turned off, and where the prompt box was last placed.
 */
public class DataValidationSettings {

	private boolean disablePrompts;
	private int xWindow;
	private int yWindow;

	public boolean isDisablePrompts() {
		return disablePrompts;
	}

	public void setDisablePrompts(boolean disablePrompts) {
		this.disablePrompts = disablePrompts;
	}

	public int getXWindow() {
		return xWindow;
	}

	public void setXWindow(int xWindow) {
		this.xWindow = xWindow;
	}

	public int getYWindow() {
		return yWindow;
	}

	public void setYWindow(int yWindow) {
		this.yWindow = yWindow;
	}
}
