// Stand-in for the droid4me SmartRelativeLayout of the maker's missing library, written from the app's call sites for this
// project; it is not the real library.
package com.talvovel.droid4me.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A {@link RelativeLayout} which may keep its height proportional to its width.
 */
public class SmartRelativeLayout
    extends RelativeLayout
{

  /**
   * When positive, the height is the width multiplied by this ratio; otherwise the height is measured as usual.
   */
  private float ratio;

  public SmartRelativeLayout(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public void setRatio(float ratio)
  {
    this.ratio = ratio;
    requestLayout();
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

}
