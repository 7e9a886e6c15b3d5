// Stand-in for the maker's missing recycler view library (SmartRecyclerAdapter), written from the app's call sites for
// this project; it is not the real library.
package com.talvovel.recyclerview.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.talvovel.recyclerview.attributes.SmartRecyclerAttributes;
import com.talvovel.recyclerview.wrapper.SmartRecyclerViewWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link RecyclerView.Adapter} over a list of {@link SmartRecyclerViewWrapper}s.
 */
public class SmartRecyclerAdapter
    extends RecyclerView.Adapter<SmartRecyclerAttributes<?>>
{

  private final Context context;

  /**
   * When true, {@link #setWrappers(List)} notifies the change itself.
   */
  private final boolean notifyOnChange;

  private List<SmartRecyclerViewWrapper<?>> wrappers = new ArrayList<>();

  public SmartRecyclerAdapter(Context context, boolean notifyOnChange)
  {
    this.context = context;
    this.notifyOnChange = notifyOnChange;
  }

  public void setWrappers(List<SmartRecyclerViewWrapper<?>> wrappers)
  {
    this.wrappers = wrappers;
    if (notifyOnChange == true)
    {
      notifyDataSetChanged();
    }
  }

  @Override
  public int getItemCount()
  {
    return wrappers.size();
  }

  @Override
  public int getItemViewType(int position)
  {
    return wrappers.get(position).getType();
  }

  @Override
  public SmartRecyclerAttributes<?> onCreateViewHolder(ViewGroup parent, int viewType)
  {
    for (SmartRecyclerViewWrapper<?> wrapper : wrappers)
    {
      if (wrapper.getType() == viewType)
      {
        final View view = LayoutInflater.from(context).inflate(wrapper.getLayoutResourceId(), parent, false);
        return (SmartRecyclerAttributes<?>) wrapper.newViewAttributes(context, view);
      }
    }
    throw new IllegalArgumentException("No wrapper has the view type " + viewType);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void onBindViewHolder(SmartRecyclerAttributes<?> holder, int position)
  {
    ((SmartRecyclerAttributes<Object>) holder).onBusinessObjectUpdated(wrappers.get(position).getBusinessObject(), true);
  }

}
