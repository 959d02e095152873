package com.selnotia.chart;

/**
 * Collated info of an update.
 */
public class UpdateCollateInfo extends com.selnotia.util.CollateInfo
{
  /**
   * Starts at zero, so a new instance is not active until activate is called; nothing in this
   * class resets it.
   */
  private short state;
  /** state of an active update */
  private static final short ACTIVE = 2; 
  
  /**
   * Starts at zero, which equals UNLOCKED, so a new instance already reports unlocked.
   */
  private short flags;
  /** flags of an unlocked update */
  private static final short UNLOCKED = 0;
  
  /**
   * Indicates whether the update is active at the moment.
   */
  public boolean isActive()
  {
    return state == ACTIVE;
  }
  
  /**
   * Activates the update.
   */
  public void activate()
  {
    state = ACTIVE;
  }
  
  /**
   * Whether or not the update is unlocked.
   */
  public boolean isUnlocked()
  {
    return flags == UNLOCKED;
  }
  
  /**
   * Unlocks the update.
   */
  public void unlock()
  {
    flags = UNLOCKED;
  }

}
