package hu.zenbeto.widget;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Helps to make a text fit into the View.
 * <p/>
 * <p>
 * The text is resized to fill the view as much as possible, from the baseline top to the descender bottom.
 * </p>
 * <p/>
 * <p>
 * The paddings are taken into account. This class does not support ellipsizing multiline text.
 * </p>
 */
public class FillTextView
    extends AppCompatTextView
{

  /**
   * The scaling factor adjust the maximum height, according to a top and bottom baseline.
   */
  private static final float VERTICAL_FONT_SCALING_FACTOR = 0.9f;

  /*
   * INSTANCE ATTRIBUTES
   */

  private Paint mTestPaint;

  /*
   * CONSTRUCTORS
   */

  public FillTextView(Context context)
  {
    this(context, null);
  }

  public FillTextView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }


  public FillTextView(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
    initialize();
  }

  @Override
  public void setTypeface(Typeface tf, int style)
  {
    super.setTypeface(tf, style);
    initialize();
  }

  @Override
  public void setTypeface(Typeface tf)
  {
    super.setTypeface(tf);
    initialize();
  }

  @Override
  protected void onTextChanged(CharSequence text, final int start, final int before, final int after)
  {
    // Refits on every text change using the current view size.
    makesTextFit(text.toString(), getWidth(), getHeight());
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh)
  {
    if (h != oldh || w != oldw)
    {
      makesTextFit(getText().toString(), w, h);
    }
  }

  private void initialize()
  {
    mTestPaint = new Paint();
    mTestPaint.set(getPaint());
  }

  /**
   * Make a font size large enough to fill the viewable area.
   */
  private void makesTextFit(String text, int w, int h)
  {
    // Before layout both sizes are 0, so calls made before the view is measured do nothing.
    if (h > 0 && w > 0)
    {
      // The cap is 0.9 of the height inside the paddings. With h=100 and paddings of 10, it is 72
      // px.
      final float height = VERTICAL_FONT_SCALING_FACTOR * (h - getPaddingTop() - getPaddingBottom());
      final float width = (w - getPaddingLeft() - getPaddingRight());

      // Do a binary search to find the largest possible text size that fits
      float hi = 100;
      float lo = 4;
      mTestPaint.set(getPaint());
      // Searches 4 to 100 px until the range is under 0.5. lo ends as the largest size measured
      // narrower than width.
      while (hi - lo > 0.5F)
      {
        final float size = (hi + lo) / 2;
        mTestPaint.setTextSize(size);
        if (mTestPaint.measureText(text) >= width)
        {
          hi = size; // too big
        }
        else
        {
          lo = size; // too small
        }
      }
      // The size is capped by the height and truncated to whole pixels. A height cap of 72 and lo
      // of 55.3 give 55 px.
      setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) Math.min(height, lo));
    }
  }

}
