package com.talvovel.recyclerview.wrapper;

/**
 * A variant of {@link SmartRecyclerViewWrapper} where a span size is provide.
 *
 * @param <BusinessObjectClass> the business object class that can be inserted in a {@link RecyclerView}
 */
public abstract class SpanRecyclerViewWrapper<BusinessObjectClass>
    extends SmartRecyclerViewWrapper<BusinessObjectClass>
{

  /**
   * Fixed at construction and returned unchanged by getSpanSize, so a wrapper's span cannot change
   * once it is created.
   */
  private final int spanSize;

  /**
   * @param businessObject the business object is wraps
   * @param layoutId       the resource of the item layout
   * @param viewType       the type of the view
   * @param spanSize       the size of the span when it is inserted into a {@link RecyclerView} with a {@link GridLayoutManager}
   */
  protected SpanRecyclerViewWrapper(BusinessObjectClass businessObject, int layoutId, int viewType, int spanSize)
  {
    super(businessObject, layoutId, viewType);
    this.spanSize = spanSize;
  }

  /**
   * Reports the span given to the constructor instead of whatever the superclass would return.
   */
  @Override
  public int getSpanSize()
  {
    return spanSize;
  }

}
