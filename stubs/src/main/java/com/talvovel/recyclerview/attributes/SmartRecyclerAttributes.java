// Stand-in for the maker's missing recycler view library (SmartRecyclerAttributes), written from the app's call sites for
// this project; it is not the real library.
package com.talvovel.recyclerview.attributes;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The view holder of an item, updated with its business object.
 *
 * @param <BusinessObjectClass> the type of the business object
 */
public abstract class SmartRecyclerAttributes<BusinessObjectClass>
    extends RecyclerView.ViewHolder
{

  protected final Context context;

  public SmartRecyclerAttributes(View itemView)
  {
    super(itemView);
    context = itemView.getContext();
  }

  public abstract void onBusinessObjectUpdated(BusinessObjectClass businessObject, boolean fullUpdate);

}
