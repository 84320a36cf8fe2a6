/*
 * Saved view state for SlidingPanel that stores one int after the superclass state; SlidingPanel
 * uses it for the open flag.
 */
package com.mivorio.dev253178.app305041;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

class SlidingPanel$SavedState extends View.BaseSavedState { 
  // Our state
  int value; 
  
  public static final Parcelable.Creator CREATOR = new SavedStateCreator();
  
  SlidingPanel$SavedState(Parcelable superState) {
    super(superState);
  }

  private SlidingPanel$SavedState(Parcel in) { 
    super(in); 
    // The read order must match writeToParcel: superclass state first, then the int.
    value = in.readInt(); 
  } 
  
  /**
   * Lets other classes in the package reach the private Parcel constructor; the byte argument is
   * ignored.
   */
  SlidingPanel$SavedState(Parcel in, byte unused) {
    this(in);
  }
  
  @Override
  public void writeToParcel(Parcel out, int flags) { 
    super.writeToParcel(out, flags); 
    out.writeInt(value);
  } 
}
