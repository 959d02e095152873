/*
 * Extends OptionBase with per-flag reading and setting, option names, and a commit step.
 */
package com.selnotia.chart.ref;

/**
 * Options interface
 */
public interface OptionSet extends OptionBase {
  public int commit();
  public String[] getNames();
  public boolean isSet(int flag);
  public void setFlag(int flag, boolean how);
}
