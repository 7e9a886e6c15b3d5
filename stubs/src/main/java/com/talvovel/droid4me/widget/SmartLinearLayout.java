// Stand-in for the droid4me SmartLinearLayout of the maker's missing library, written from the app's call sites for this
// project; it is not the real library.
package com.talvovel.droid4me.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A {@link LinearLayout} which may keep its height proportional to its width, and which tells a listener when its size
 * changes.
 */
public class SmartLinearLayout
    extends LinearLayout
{

  /**
   * When positive, the height is the width multiplied by this ratio; otherwise the height is measured as usual.
   */
  private float ratio;

  private OnSizeChangedListener<SmartLinearLayout> onSizeChangedListener;

  public SmartLinearLayout(Context context)
  {
    super(context);
  }

  public SmartLinearLayout(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public void setRatio(float ratio)
  {
    this.ratio = ratio;
    requestLayout();
  }

  public void setOnSizeChangedListener(OnSizeChangedListener<SmartLinearLayout> onSizeChangedListener)
  {
    this.onSizeChangedListener = onSizeChangedListener;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    if (ratio > 0)
    {
      heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (MeasureSpec.getSize(widthMeasureSpec) * ratio), MeasureSpec.EXACTLY);
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
  {
    super.onSizeChanged(width, height, oldWidth, oldHeight);
    if (onSizeChangedListener != null)
    {
      onSizeChangedListener.onSizeChanged(this, width, height, oldWidth, oldHeight);
    }
  }

}
