/*
 * Loads the signed-in player's daily word history through HangmanOnlineServices and shows it as a
 * vertical list, one row per result with its date, language flag, solving time and reward.
 * onRetrieveDisplayObjects inflates the layout and wires the adapter, onRetrieveBusinessObjects
 * shows the spinner and fills the shared results list, and onFulfillDisplayObjects wraps each
 * result and hands the wrappers to the adapter. The retrieval step uses the spinner and the empty
 * label, so onRetrieveDisplayObjects must already have looked them up.
 */
package com.jaldario.hangman;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaldario.hangman.app.HangmanActivityAggregate;
import com.jaldario.hangman.bo.DailyWordResult;
import com.jaldario.hangman.ws.HangmanOnlineServices;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.support.v7.app.SmartAppCompatActivity;
import com.talvovel.recyclerview.adapter.SmartRecyclerAdapter;
import com.talvovel.recyclerview.attributes.SmartRecyclerAttributes;
import com.talvovel.recyclerview.wrapper.SmartRecyclerViewWrapper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy
public final class LeaderboardActivity extends SmartAppCompatActivity<HangmanActivityAggregate> implements View.OnClickListener {

  /**
   * Binds one DailyWordResult to one row built from the leaderboard_item layout.
   */
  @SuppressWarnings("unused")
  public final static class DailyWordResultWrapper extends SmartRecyclerViewWrapper<DailyWordResult> {

    /**
     * Holds the row's four views, looked up once per inflated row, so rebinding a recycled row
     * needs no further findViewById calls.
     */
    @SuppressWarnings("unused")
    public final static class DailyWordResultAttributes extends SmartRecyclerAttributes<DailyWordResult> {
      /**
       * The date label.
       */
      final TextView date;
      /**
       * The flag of the word.
       */
      final ImageView flag;
      /**
       * The reward text.
       */
      final TextView reward;
      /**
       * The stopwatch amount.
       */
      final TextView amount;

      public DailyWordResultAttributes(View rootView) {
        super(rootView);
        date = (TextView) rootView.findViewById(R.id.date);
        flag = (ImageView) rootView.findViewById(R.id.flag);
        reward = (TextView) rootView.findViewById(R.id.reward);
        amount = (TextView) rootView.findViewById(R.id.amount);
      }

      @Override
      public void onBusinessObjectUpdated(DailyWordResult dailyWordResult, boolean aFullUpdate) {
        // The stored date is expected as eight digits: year, then month, then day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        try {
          Date dailyDate = sdf.parse(dailyWordResult.dailyWord.date);
          Calendar todayDate = Calendar.getInstance();
          todayDate.setTime(dailyDate);
          todayDate.add(Calendar.DATE, -1);
          // Shown in the device's medium date format for its current locale. If parsing fails, the
          // catch shows an error text built from the word instead, so a recycled row never keeps a
          // previous item's date.
          date.setText(DateFormat.getMediumDateFormat(context).format(dailyDate));
        } catch (ParseException e) {
          date.setText(context.getString(R.string.Leaderboard_itemTextError, dailyWordResult.dailyWord.word));
        }
        // Only fr, en and es map to a flag. Any other code clears the image of the recycled row.
        if ("fr".equals(dailyWordResult.dailyWord.lang)) {
          flag.setImageResource(R.drawable.ic_french);
        } else if ("en".equals(dailyWordResult.dailyWord.lang)) {
          flag.setImageResource(R.drawable.ic_english);
        } else if ("es".equals(dailyWordResult.dailyWord.lang)) {
          flag.setImageResource(R.drawable.ic_spanish);
        } else {
          flag.setImageDrawable(null);
        }

        // The time is split as seconds into minutes and seconds within the hour, so whole hours
        // are dropped. For example, 3725 gives 3725 % 3600 = 125, which is 2 minutes and 5
        // seconds. Rows for words not found show no time.
        amount.setText(dailyWordResult.wordFound ? context.getString(R.string.Game_timerResult, (dailyWordResult.time % 3600) / 60, (dailyWordResult.time % 3600) % 60) : "");
        // The coin count is formatted only for found words and is embedded in the collected-reward
        // text, while unsolved rows get the no-reward message.
        String coins = dailyWordResult.wordFound ? context.getString(R.string.Game_credits, dailyWordResult.reward.count) : "";
        reward.setText(dailyWordResult.wordFound ? context.getString(R.string.Leaderboard_rewardCollected, coins) : context.getString(R.string.Leaderboard_noReward));
      }
    }

    /**
     * Every row uses the leaderboard_item layout.
     */
    public DailyWordResultWrapper(DailyWordResult leaderboardItem) {
      super(leaderboardItem, 0, R.layout.leaderboard_item);
    }

    /**
     * Builds the view holder for a newly inflated row.
     */
    @Override
    protected Object extractNewViewAttributes(Context context, View rootView, DailyWordResult businessObject) {
      return new DailyWordResultAttributes(rootView);
    }

  }

  /**
   * Filled by onRetrieveBusinessObjects and read by onFulfillDisplayObjects. Retrieval appends to
   * it rather than replacing it.
   */
  private final List<DailyWordResult> results = new ArrayList<>();

  private RecyclerView recyclerView;

  private SmartRecyclerAdapter adapter;

  private LinearLayoutManager layoutManager;

  private TextView empty;
  private ProgressBar loading;

  /**
   * With no signed-in Firebase user, or a null history, nothing is added and the list stays empty,
   * which later makes the empty label visible. A cache failure is rethrown as
   * BusinessObjectUnavailableException so the lifecycle treats the data as unavailable.
   */
  public void onRetrieveBusinessObjects() throws LifeCycle.BusinessObjectUnavailableException {
    // View changes are posted to the UI thread: the spinner is shown and the empty label hidden
    // while the history loads.
    runOnUiThread(new Runnable() {
      public void run() {
        loading.setVisibility(View.VISIBLE);
        empty.setVisibility(View.INVISIBLE);
      }
    });
    List<DailyWordResult> resultHistory;
    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
    try {
      if (user != null) {
        resultHistory = HangmanOnlineServices.getInstance().getDailyWordHistory(user.getUid());
        if (resultHistory != null) {
          results.addAll(resultHistory);
        }
      }
    } catch (Values.CacheException exception) {
      throw new LifeCycle.BusinessObjectUnavailableException(exception);
    }
  }

  public void onRetrieveDisplayObjects() {
    setContentView(R.layout.leaderboard);
    TextView title = findViewById(R.id.titleBoard);
    title.setTypeface(ResourcesCompat.getFont(getApplicationContext(), R.font.yanonekaffeesatz_bold));
    recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    empty = (TextView) findViewById(R.id.empty);
    loading = (ProgressBar) findViewById(R.id.loading);
    adapter = new SmartRecyclerAdapter(this, true);
    // Vertical and not reversed, so the first result appears at the top.
    layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
    recyclerView.setAdapter(adapter);
    recyclerView.setLayoutManager(layoutManager);
  }

  /**
   * Builds one wrapper per result in list order. It then removes the spinner with GONE and shows
   * the empty label only when there are no results.
   */
  public void onFulfillDisplayObjects() {
    List<SmartRecyclerViewWrapper<?>> wrapperFlatList = new ArrayList<>();
    for (DailyWordResult dailyWordResult : results) {
      wrapperFlatList.add(new DailyWordResultWrapper(dailyWordResult));
    }
    loading.setVisibility(View.GONE);
    empty.setVisibility(wrapperFlatList.isEmpty() ? View.VISIBLE : View.INVISIBLE);
    // Replaces the adapter's whole content with the new list.
    adapter.setWrappers(wrapperFlatList);
  }

  public void onSynchronizeDisplayObjects() {
  }

  public void onClick(View v) {

  }

}
