/*
 * Single listener that handles clicks, long clicks, list item clicks and popup dismissal for an
 * ActivityChooserView. Clicking view h calls b() and starts the default activity taken from b's
 * data model. Clicking f, or long-clicking h, clears or sets o and calls access$2500 with p. A tap
 * on a list row either makes that row the default, when o is set, or starts the chosen activity.
 * The flag o set on the chooser links these handlers.
 */
package com.mivorio.dev253178.app305041;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;

final class ChooserListener implements View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener, PopupWindow.OnDismissListener {
   final ActivityChooserView chooser;

   private ChooserListener(ActivityChooserView chooser) {
      this.chooser = chooser;
   }

   /**
    * The byte parameter is ignored. This constructor only forwards to the private one.
    */
   ChooserListener(ActivityChooserView chooser, byte marker) {
      this(chooser);
   }

   @Override
   public final void onClick(View view) {
      if(view == this.chooser.h) {
         this.chooser.b();
         ResolveInfo defaultActivity = this.chooser.b.getDefaultActivity();
         int index = this.chooser.b.getDataModel().getActivityIndex(defaultActivity);
         Intent intent = this.chooser.b.getDataModel().chooseActivity(index);
         if(intent != null) {
            this.chooser.s.startActivity(intent);
         }
      } else {
         // Any view other than h or f throws, so this listener must be attached only to those two
         // views.
         if(view != this.chooser.f) {
            throw new IllegalArgumentException();
         }

         // Clearing o first means a later row tap starts an activity instead of changing the
         // default.
         ChooserListener.this.chooser.o = false;
         ActivityChooserView.access$2500(ChooserListener.this.chooser, ChooserListener.this.chooser.p);
      }

   }

   @Override
   public final void onDismiss() {
      if(ChooserListener.this.chooser.n != null) {
         ChooserListener.this.chooser.n.onDismiss();
      }

      if(ChooserListener.this.chooser.a != null) {
         ChooserListener.this.chooser.a.subUiVisibilityChanged(false);
      }

   }

   @Override
   public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      switch(((ActivityChooserAdapter)parent.getAdapter()).getItemViewType(position)) {
      case 0:
         ChooserListener.this.chooser.b();
         // When o is set, a tap on a row with position > 0 makes that activity the default and
         // nothing starts. Position 0 changes nothing.
         if(ChooserListener.this.chooser.o) {
            if(position > 0) {
               ChooserListener.this.chooser.b.getDataModel().setDefaultActivity(position);
            }
            break;
         }

         // the default activity is not part of the list unless the adapter shows it
         if(!ChooserListener.this.chooser.b.showsDefaultActivity()) {
            ++position;
         }

         // Example: with the default not shown, a tap on row 0 becomes position 1, the first
         // non-default activity in the data model.
         Intent intent = ChooserListener.this.chooser.b.getDataModel().chooseActivity(position);
         if(intent != null) {
            ChooserListener.this.chooser.s.startActivity(intent);
         }
         break;
      case 1:
         // View type 1 calls access$2500 with Integer.MAX_VALUE instead of p. Any other view type
         // throws.
         ActivityChooserView.access$2500(ChooserListener.this.chooser, Integer.MAX_VALUE);
         break;
      default:
         throw new IllegalArgumentException();
      }

   }

   @Override
   public final boolean onLongClick(View view) {
      if(view == ChooserListener.this.chooser.h) {
         // o is set and access$2500 is called only when b has entries. The event is consumed
         // either way.
         if(ChooserListener.this.chooser.b.getCount() > 0) {
            ChooserListener.this.chooser.o = true;
            ActivityChooserView.access$2500(ChooserListener.this.chooser, ChooserListener.this.chooser.p);
         }

         return true;
      } else {
         throw new IllegalArgumentException();
      }
   }
}
