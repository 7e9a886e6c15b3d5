// Stand-in for the word-of-the-day backend that ws/HangmanOnlineServices calls (".../_ah/api/wordoftheday/v1"); it is not
// the real server. A small HTTP server on 127.0.0.1 that answers the client's three calls (GET today, GET history/<userId>,
// POST userresult), serves the words of words-of-the-day.csv (next to this file) and keeps the posted results in memory.
package com.jaldario.hangman.servers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class WordOfTheDayServer
{

  /**
   * The system property that HangmanOnlineServices takes its base URL from.
   */
  public static final String BASE_URL_PROPERTY = "wotd.baseUrl";

  private static final String API_PATH = "/_ah/api";

  private static final String WORD_OF_THE_DAY_PATH = API_PATH + "/wordoftheday/v1";

  private static final File WORDS_FILE = new File("stubs/servers/java/com/jaldario/hangman/servers/words-of-the-day.csv");

  private static WordOfTheDayServer instance;

  /**
   * Starts the server once, on a free port, and sets {@link #BASE_URL_PROPERTY} to its address.
   */
  public static synchronized WordOfTheDayServer start()
      throws IOException
  {
    if (instance == null)
    {
      instance = new WordOfTheDayServer();
      System.setProperty(BASE_URL_PROPERTY, "http://127.0.0.1:" + instance.server.getAddress().getPort() + API_PATH);
    }
    return instance;
  }

  private final ObjectMapper objectMapper = new ObjectMapper();

  /**
   * The words of each language, each as {language, word, definition}.
   */
  private final Map<String, List<String[]>> words = new LinkedHashMap<>();

  /**
   * The results posted by each user, in the order they came.
   */
  private final Map<String, List<Map<String, Object>>> results = new HashMap<>();

  private final HttpServer server;

  private WordOfTheDayServer()
      throws IOException
  {
    for (String line : Files.readAllLines(WORDS_FILE.toPath(), StandardCharsets.UTF_8))
    {
      if (line.isEmpty() == false && line.startsWith("#") == false)
      {
        final String[] fields = line.split(";", 3);
        words.computeIfAbsent(fields[0], language -> new ArrayList<>()).add(fields);
      }
    }
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext(WORD_OF_THE_DAY_PATH, this::handle);
    server.start();
  }

  /**
   * @return today's word in this language
   */
  public String word(String language)
  {
    return (String) today(language).get("word");
  }

  private Map<String, Object> today(String language)
  {
    final LocalDate date = LocalDate.now();
    final List<String[]> languageWords = words.get(language);
    final String[] fields = languageWords.get((int) (date.toEpochDay() % languageWords.size()));
    final Map<String, Object> word = new LinkedHashMap<>();
    final String day = date.format(DateTimeFormatter.BASIC_ISO_DATE);
    word.put("compositKey", day + "-" + language);
    word.put("date", day);
    word.put("word", fields[1]);
    word.put("lang", language);
    word.put("definition", fields[2]);
    word.put("leaderboardDone", false);
    word.put("userResult", null);
    return word;
  }

  private synchronized void handle(HttpExchange exchange)
      throws IOException
  {
    final Map<String, String> query = decode(exchange.getRequestURI().getRawQuery(), StandardCharsets.ISO_8859_1.name());
    final String path = exchange.getRequestURI().getPath().substring(WORD_OF_THE_DAY_PATH.length());
    Object content = null;
    int status = 200;
    if (query.get("key") == null)
    {
      status = 403;
    }
    else if ("GET".equals(exchange.getRequestMethod()) && path.equals("/today"))
    {
      final List<Map<String, Object>> todayWords = new ArrayList<>();
      for (String language : words.keySet())
      {
        final Map<String, Object> word = today(language);
        word.put("userResult", find(query.get("userId"), (String) word.get("compositKey")));
        todayWords.add(word);
      }
      content = todayWords;
    }
    else if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/history/"))
    {
      final List<Map<String, Object>> history = new ArrayList<>(results.getOrDefault(path.substring("/history/".length()), Collections.emptyList()));
      Collections.reverse(history);
      content = history;
    }
    else if ("POST".equals(exchange.getRequestMethod()) && path.equals("/userresult"))
    {
      final Map<String, String> form = decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8.name());
      content = record(form);
      status = content == null ? 404 : 200;
    }
    else
    {
      status = 404;
    }
    final Map<String, Object> response = new LinkedHashMap<>();
    response.put("code", status);
    response.put("content", content);
    final byte[] bytes = objectMapper.writeValueAsBytes(response);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream body = exchange.getResponseBody())
    {
      body.write(bytes);
    }
  }

  /**
   * Keeps the first result a user sends for today's word of a language; a found word gets credits, the fewer the longer it
   * took (10, less 1 for every 30 seconds, at least 1), and its rank among those who found the word.
   *
   * @return the result kept, or null when the word is not one of today's
   */
  private Map<String, Object> record(Map<String, String> form)
  {
    final String wotdId = form.get("wotdId");
    final Map<String, Object> known = find(form.get("userId"), wotdId);
    if (known != null)
    {
      return known;
    }
    Map<String, Object> word = null;
    for (String language : words.keySet())
    {
      if (today(language).get("compositKey").equals(wotdId))
      {
        word = today(language);
      }
    }
    if (word == null)
    {
      return null;
    }
    final long time = Long.parseLong(form.get("time"));
    final boolean wordFound = Boolean.parseBoolean(form.get("wordFound"));
    Map<String, Object> reward = null;
    if (wordFound == true)
    {
      int order = 0;
      for (List<Map<String, Object>> userResults : results.values())
      {
        for (Map<String, Object> result : userResults)
        {
          order += result.get("reward") != null && result.get("wotdId").equals(wotdId) ? 1 : 0;
        }
      }
      reward = new LinkedHashMap<>();
      reward.put("type", "CREDITS");
      reward.put("order", order);
      reward.put("count", Math.max(1, 10 - time / 30));
      reward.put("collected", true);
    }
    final Map<String, Object> result = new LinkedHashMap<>();
    result.put("userId", form.get("userId"));
    result.put("userName", form.get("userName"));
    result.put("time", time);
    result.put("wordFound", wordFound);
    result.put("reward", reward);
    result.put("wordOfTheDay", word);
    result.put("wotdId", wotdId);
    results.computeIfAbsent(form.get("userId"), userId -> new ArrayList<>()).add(result);
    return result;
  }

  private Map<String, Object> find(String userId, String wotdId)
  {
    for (Map<String, Object> result : results.getOrDefault(userId, Collections.emptyList()))
    {
      if (result.get("wotdId").equals(wotdId))
      {
        return result;
      }
    }
    return null;
  }

  private static Map<String, String> decode(String encoded, String encoding)
      throws UnsupportedEncodingException
  {
    final Map<String, String> parameters = new HashMap<>();
    if (encoded != null && encoded.isEmpty() == false)
    {
      for (String parameter : encoded.split("&"))
      {
        final String[] keyAndValue = parameter.split("=", 2);
        parameters.put(URLDecoder.decode(keyAndValue[0], encoding), keyAndValue.length < 2 ? "" : URLDecoder.decode(keyAndValue[1], encoding));
      }
    }
    return parameters;
  }

}
