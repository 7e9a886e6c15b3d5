// Stand-in for the droid4me SmartAdapters of the maker's missing library, written from the app's call sites for this
// project; it is not the real library.
package com.talvovel.droid4me.framework;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wrappers which turn business objects into the rows of a list.
 */
public final class SmartAdapters
{

  /**
   * Makes and updates the row view of one business object.
   *
   * @param <BusinessObjectClass> the type of the business object
   */
  public static abstract class BusinessViewWrapper<BusinessObjectClass>
  {

    private final BusinessObjectClass businessObject;

    protected BusinessViewWrapper(BusinessObjectClass businessObject)
    {
      this.businessObject = businessObject;
    }

    public final BusinessObjectClass getBusinessObject()
    {
      return businessObject;
    }

    public abstract View getNewView(ViewGroup parent, Context context);

    public abstract void updateView(Context context, View view, int position);

    public abstract int getType(int position);

    public abstract boolean isEnabled();

  }

  /**
   * A {@link BusinessViewWrapper} which inflates a layout and keeps the attributes extracted from it as the view tag.
   *
   * @param <BusinessObjectClass> the type of the business object
   */
  public static abstract class SimpleBusinessViewWrapper<BusinessObjectClass>
      extends BusinessViewWrapper<BusinessObjectClass>
  {

    private final int type;

    private final int layoutResourceId;

    public SimpleBusinessViewWrapper(BusinessObjectClass businessObject, int type, int layoutResourceId)
    {
      super(businessObject);
      this.type = type;
      this.layoutResourceId = layoutResourceId;
    }

    protected abstract Object extractNewViewAttributes(Context context, View view, BusinessObjectClass businessObject);

    protected abstract void updateView(Context context, Object viewAttributes, View view, BusinessObjectClass businessObject,
        int position);

    public boolean isEnabled(BusinessObjectClass businessObject)
    {
      return true;
    }

    public int getType(int position, BusinessObjectClass businessObject)
    {
      return type;
    }

    @Override
    public View getNewView(ViewGroup parent, Context context)
    {
      final View view = LayoutInflater.from(context).inflate(layoutResourceId, parent, false);
      view.setTag(extractNewViewAttributes(context, view, getBusinessObject()));
      return view;
    }

    @Override
    public void updateView(Context context, View view, int position)
    {
      updateView(context, view.getTag(), view, getBusinessObject(), position);
    }

    @Override
    public int getType(int position)
    {
      return getType(position, getBusinessObject());
    }

    @Override
    public boolean isEnabled()
    {
      return isEnabled(getBusinessObject());
    }

  }

  private SmartAdapters()
  {
  }

}
