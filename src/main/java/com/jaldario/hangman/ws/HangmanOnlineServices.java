/*
 * Wraps the word-of-the-day backend for the game. It serves the day's words, a user's past results
 * and posting a finished game. The two reads go through cache-backed parsers in one persistence
 * instance, keyed per user, whose request URI comes from computeUri and whose body is turned into
 * a typed Response by parse. Each public read method asks its parser's backing store for a value
 * up to a day old and unwraps Response.content. The result upload skips the cache, running a
 * single POST through the inherited runRequest and deserializing the reply with the same Jackson
 * parser.
 */
package com.jaldario.hangman.ws;

import android.util.Xml;

import com.jaldario.hangman.bo.DailyWord;
import com.jaldario.hangman.bo.DailyWordResult;
import com.jaldario.hangman.bo.Response;
import com.fasterxml.jackson.core.type.TypeReference;
import com.talvovel.droid4me.cache.Persistence;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.ext.ws.JacksonURLConnectionWebServiceCaller;
import com.talvovel.droid4me.ws.WSUriStreamParser;
import com.talvovel.droid4me.ws.WebServiceCaller;
import com.talvovel.droid4me.ws.WebServiceClient;
import com.talvovel.droid4me.ws.WithCacheWSUriStreamParser;
import com.talvovel.droid4me.wscache.BackedWSUriStreamParser;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The singleton class that calls the Hangman backend.
 */
public final class HangmanOnlineServices
    extends JacksonURLConnectionWebServiceCaller
{

  private static final String API_BASE_URL = "https://wotd-backend.example/_ah/api";

  private static final String API_WORD_OF_THE_DAY_PATH = "/wordoftheday/v1";

  private static final String API_TODAY_ENDPOINT = "/today";

  private static final String API_HISTORY_ENDPOINT = "/history";

  private static final String API_RESULT_ENDPOINT = "/userresult";

  /**
   * Marked volatile so that a thread seeing a non-null reference in getInstance also sees the
   * fully constructed object, which the double-checked locking below relies on.
   */
  private static volatile HangmanOnlineServices instance;

  private static final String API_KEY_QUERY = "key";

  private static final String API_KEY = "YOUR_API_KEY";

  private static final String API_USER_ID_QUERY = "userId";

  private static final String API_DETAIL_QUERY = "detail";

  private static final String API_WOTD_ID_PARAM = "wotdId";

  private static final String API_USER_NAME_PARAM = "userName";

  private static final String API_USER_ID_PARAM = "userId";

  private static final String API_USER_TOKEN_PARAM = "userToken";

  private static final String API_WORD_FOUND_PARAM = "wordFound";

  private static final String API_TIME_PARAM = "time";

  /**
   * 1000 ms × 60 × 60 × 24 = 86,400,000 ms, the age limit passed to both cached reads.
   */
  private static final long ONE_DAY_RETENTION_IN_MILLISECONDS = 1000L * 60 * 60 * 24;

  public final static HangmanOnlineServices getInstance()
  {
    if (HangmanOnlineServices.instance == null)
    {
      synchronized (HangmanOnlineServices.class)
      {
        // Checked again inside the lock because two threads can both pass the outer null test;
        // without this second test each would build its own instance.
        if (HangmanOnlineServices.instance == null)
        { HangmanOnlineServices.instance = new HangmanOnlineServices(); }
      }
    }
    return HangmanOnlineServices.instance;
  }

  private static String getWordOfTheDayBaseUrl()
  {
    // Gives API_BASE_URL (or the "wotd.baseUrl" system property, when set) followed by "/wordoftheday/v1", to which each
    // endpoint is appended.
    return new StringBuilder(System.getProperty("wotd.baseUrl", HangmanOnlineServices.API_BASE_URL)).append(HangmanOnlineServices.API_WORD_OF_THE_DAY_PATH).toString();
  }

  /**
   * Builds a new mutable map on every call, so each request can add its own entries without
   * changing what other requests send. The map starts with only the API key.
   */
  private static Map<String, String> getRequestUriParameters()
  {
    final Map<String, String> requestParameters = new HashMap<String, String>();
    requestParameters.put(HangmanOnlineServices.API_KEY_QUERY, HangmanOnlineServices.API_KEY);
    return requestParameters;
  }

  private HangmanOnlineServices()
  {
    super(5000, 5000, true);
  }

  /**
   * The cached daily-word list per user id lives in persistence instance 2, which it shares with
   * dailyWordHistoryParser.
   */
  private BackedWSUriStreamParser.BackedUriStreamedValue<Response<List<DailyWord>>, String, WebServiceClient.CallException, Persistence.PersistenceException> dailyWordParser = new BackedWSUriStreamParser.BackedUriStreamedValue<Response<List<DailyWord>>, String, WebServiceClient.CallException, Persistence.PersistenceException>(
      Persistence.getInstance(2), this)
  {
    @Override
    public WSUriStreamParser.KeysAggregator<String> computeUri(String userId)
    {
      final Map<String, String> queryRequestParameters = HangmanOnlineServices.getRequestUriParameters();
      queryRequestParameters.put(HangmanOnlineServices.API_USER_ID_QUERY, userId);
      // For user "u1" the GET targets the base URL plus "/today" with key and userId=u1 as query
      // parameters, and the cached copy is stored under the plain key "u1".
      return WithCacheWSUriStreamParser.SimpleIOStreamerSourceKey.fromUriStreamerSourceKey(new WebServiceClient.HttpCallTypeAndBody(super.computeUri(HangmanOnlineServices.this.getWordOfTheDayBaseUrl() + HangmanOnlineServices.API_TODAY_ENDPOINT, null, queryRequestParameters), WebServiceClient.CallType.Get, null), userId);

    }

    @Override
    public Response<List<DailyWord>> parse(String userId, Map<String, List<String>> headers, InputStream inputStream)
        throws WebServiceClient.CallException
    {
      // The user id and headers are not used; the whole stream is read as a Response wrapping a
      // list of DailyWord.
      return HangmanOnlineServices.this.jacksonParser.deserializeJson(inputStream, new TypeReference<Response<List<DailyWord>>>() {});
    }
  };

  public DailyWord getDailyWord(String userId, String lang)
      throws Values.CacheException
  {
    // The list is fetched again on each call; the copy kept per user serves, while it is less than a
    // day old, only when that call fails.
    final Response<List<DailyWord>> retention = dailyWordParser.backed.getRetentionValue(
        false,
        ONE_DAY_RETENTION_IN_MILLISECONDS,
        null,
        userId);

    // Returns the first entry whose lang equals the requested one exactly, so the match is
    // case-sensitive. If no entry matches, including when the list is empty, the method returns
    // null.
    for(DailyWord wotd : retention.content)
    {
      if (wotd.lang.equals(lang))
      {
        return wotd;
      }
    }

    return null;
  }

  /**
   * The history counterpart of dailyWordParser, parsing a list of DailyWordResult per user.
   */
  private BackedWSUriStreamParser.BackedUriStreamedValue<Response<List<DailyWordResult>>, String, WebServiceClient.CallException, Persistence.PersistenceException> dailyWordHistoryParser = new BackedWSUriStreamParser.BackedUriStreamedValue<Response<List<DailyWordResult>>, String, WebServiceClient.CallException, Persistence.PersistenceException>(
      Persistence.getInstance(2), this)
  {
    @Override
    public WSUriStreamParser.KeysAggregator<String> computeUri(String userId)
    {
      final Map<String, String> queryRequestParameters = HangmanOnlineServices.getRequestUriParameters();
      queryRequestParameters.put(HangmanOnlineServices.API_DETAIL_QUERY, String.valueOf(true));
      // Here the user id goes in the path rather than the query, and the detail flag is always
      // sent as "true". The cache key is that path, apart from the daily word's key in the same
      // persistence.
      return WithCacheWSUriStreamParser.SimpleIOStreamerSourceKey.fromUriStreamerSourceKey(new WebServiceClient.HttpCallTypeAndBody(super.computeUri(HangmanOnlineServices.this.getWordOfTheDayBaseUrl() + HangmanOnlineServices.API_HISTORY_ENDPOINT + "/" + userId, null, queryRequestParameters), WebServiceClient.CallType.Get, null), HangmanOnlineServices.API_HISTORY_ENDPOINT + "/" + userId);

    }

    @Override
    public Response<List<DailyWordResult>> parse(String userId, Map<String, List<String>> headers, InputStream inputStream)
        throws WebServiceClient.CallException
    {
      return HangmanOnlineServices.this.jacksonParser.deserializeJson(inputStream, new TypeReference<Response<List<DailyWordResult>>>() {});
    }
  };

  public List<DailyWordResult> getDailyWordHistory(String userId)
      throws Values.CacheException
  {
    // The same retention call as getDailyWord, except that the whole content list is returned
    // unfiltered.
    final Response<List<DailyWordResult>> retention = dailyWordHistoryParser.backed.getRetentionValue(
        false, ONE_DAY_RETENTION_IN_MILLISECONDS,
        null,
        userId);
    return retention.content;
  }

  /**
   * All values are sent as strings in the POST body. For example, time 42000 and wordFound true
   * become "42000" and "true".
   */
  public DailyWordResult sendUserResult(String wotdId, String userId, String userName, String userToken, long time, boolean wordFound)
      throws WebServiceClient.CallException
  {
    final Map<String, String> body = new HashMap<String, String>();
    body.put(HangmanOnlineServices.API_WOTD_ID_PARAM, wotdId);
    body.put(HangmanOnlineServices.API_USER_ID_PARAM, userId);
    // A null name is sent as an empty string, so the userName entry is always present.
    body.put(HangmanOnlineServices.API_USER_NAME_PARAM, userName == null ? "" : userName);
    body.put(HangmanOnlineServices.API_TIME_PARAM, String.valueOf(time));
    body.put(HangmanOnlineServices.API_WORD_FOUND_PARAM, String.valueOf(wordFound));
    // The token entry is left out entirely when there is none, rather than being sent empty.
    if (userToken != null)
    { body.put(HangmanOnlineServices.API_USER_TOKEN_PARAM, userToken); }
    // Only the API key goes in the query; every game field travels in the body.
    final WebServiceCaller.HttpResponse response = runRequest(super.computeUri(this.getWordOfTheDayBaseUrl() + API_RESULT_ENDPOINT, null, HangmanOnlineServices.getRequestUriParameters()), WebServiceClient.CallType.Post, body, null);
    // A null response from runRequest yields null instead of a parse attempt. Otherwise the reply
    // is read as a Response wrapping one DailyWordResult and its content is returned.
    if (response != null)
    {
      return this.jacksonParser.deserializeJson(response.inputStream, new TypeReference<Response<DailyWordResult>>() {}).content;
    }
    return null;
  }

  /**
   * These two overrides supply the base caller with its charsets: the UTF-8 constant for content
   * and the ISO-8859-1 constant for URL encoding.
   */
  @Override
  protected String getContentEncoding()
  {
    return Xml.Encoding.UTF_8.toString();
  }

  @Override
  protected String getUrlEncoding()
  {
    return Xml.Encoding.ISO_8859_1.toString();
  }

}
