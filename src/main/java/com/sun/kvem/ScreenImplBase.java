/*
 * Adds alpha-compose and visibility flags; setVisible only stores its argument.
 */
package com.sun.kvem;

public abstract class ScreenImplBase extends Screen {

  protected boolean alphaCompose = true;

  protected boolean visible = false;

  @Override
  public void setVisible( boolean visible ) {
    this.visible = visible;
  }
}
