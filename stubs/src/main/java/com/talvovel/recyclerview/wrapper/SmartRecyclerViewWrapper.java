// Stand-in for the maker's missing recycler view library (SmartRecyclerViewWrapper), written from the app's call sites for
// this project; it is not the real library.
package com.talvovel.recyclerview.wrapper;

import android.content.Context;
import android.view.View;

/**
 * Wraps a business object shown as one item of a {@link androidx.recyclerview.widget.RecyclerView} through a
 * {@link com.talvovel.recyclerview.adapter.SmartRecyclerAdapter}.
 *
 * @param <BusinessObjectClass> the type of the business object
 */
public abstract class SmartRecyclerViewWrapper<BusinessObjectClass>
{

  private final BusinessObjectClass businessObject;

  private final int type;

  private final int layoutResourceId;

  protected SmartRecyclerViewWrapper(BusinessObjectClass businessObject, int type, int layoutResourceId)
  {
    this.businessObject = businessObject;
    this.type = type;
    this.layoutResourceId = layoutResourceId;
  }

  /**
   * @return the {@link com.talvovel.recyclerview.attributes.SmartRecyclerAttributes} of the newly inflated item view
   */
  protected abstract Object extractNewViewAttributes(Context context, View view, BusinessObjectClass businessObject);

  public int getSpanSize()
  {
    return 1;
  }

  public final BusinessObjectClass getBusinessObject()
  {
    return businessObject;
  }

  public final int getType()
  {
    return type;
  }

  public final int getLayoutResourceId()
  {
    return layoutResourceId;
  }

  public final Object newViewAttributes(Context context, View view)
  {
    return extractNewViewAttributes(context, view, businessObject);
  }

}
