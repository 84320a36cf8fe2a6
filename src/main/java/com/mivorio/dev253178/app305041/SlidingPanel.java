/*
 * A LinearLayout that fades in once laid out. Its constructor reads the duration from the
 * SlidingPanel styleable, with a default of 300 ms, loads R.anim.fade with that duration and posts
 * it to start. The open flag goes through a SlidingPanel$SavedState as 1 or 0 across
 * instance-state saves.
 */
package com.mivorio.dev253178.app305041;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout { 
	private int animationDuration = 300;
	
  private boolean open = false;
  private Animation animation = null; 
  
  /**
   * This is the only constructor, so the panel can be created only with attributes, as when
   * inflated from XML.
   */
  public SlidingPanel(Context context, AttributeSet attrs) { 
    super(context, attrs); 
    
    // Extract custom attributes 
    TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
    // Index 0 of the styleable holds the duration; the TypedArray is recycled once the value is
    // copied.
    animationDuration = attributes.getInt(0, 300);
    attributes.recycle(); 
     
    animation = AnimationUtils.loadAnimation(context, R.anim.fade);
    animation.setDuration(animationDuration);
    // The listener is declared further down, but field initializers run before this constructor
    // body, so it is already set here.
    animation.setAnimationListener(animationListener);
    // The panel fades in once it is laid out.
    post(new AnimationStarter(this, animation));
    
    String temp = "SlidingPanel construct isOpen: " + open;
  }
   
  Animation.AnimationListener animationListener = new PanelAnimationListener(this);

  final void setOpen(boolean open) {
    this.open = open;
  }

  @Override
  protected Parcelable onSaveInstanceState() {
    SlidingPanel$SavedState state = new SlidingPanel$SavedState(super.onSaveInstanceState());
    state.value = open ? 1 : 0;
    return state;
  }

  @Override
  protected void onRestoreInstanceState(Parcelable state) {
    // The cast assumes the state came from onSaveInstanceState above; any other Parcelable throws
    // ClassCastException.
    SlidingPanel$SavedState saved = (SlidingPanel$SavedState) state;
    super.onRestoreInstanceState(saved.getSuperState());
    open = saved.value != 0;
  }
}
