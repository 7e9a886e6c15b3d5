// Stand-in for the ad network that the app's ad SDK (com.prilevio) calls: its tracking service (tracking/add,
// tracking/session), its consent service and its campaign servers of interstitials (ctypeid 3) and rewarded videos
// (ctypeid 12, with VAST); it is not the real service. A small HTTP server on 127.0.0.1 that keeps the installs, sessions
// and consents it is sent, serves the offers of its campaigns, and the images, video and pixels these offers name, and
// records every request it is asked.
package com.jaldario.hangman.servers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public final class AdNetworkServer
{

  /**
   * A campaign of the network, and the offer it makes.
   */
  public static final class Campaign
  {

    public final int id;

    /**
     * 3 for an interstitial, 12 for a rewarded video.
     */
    public final int ctypeid;

    private Campaign(int id, int ctypeid)
    {
      this.id = id;
      this.ctypeid = ctypeid;
    }

    public String image()
    {
      return "ad-" + id + ".png";
    }

    public String video()
    {
      return "video-" + id + ".mp4";
    }

    public String endingPicture()
    {
      return "ending-" + id + ".png";
    }

    /**
     * @return the link its offer opens when clicked
     */
    public String link(String baseUrl)
    {
      return baseUrl + "/landing/" + id + "?os=%OS%&placement=%placementid%";
    }

  }

  /**
   * The app id and key that the start command and the tests give to the SDK.
   */
  public static final int TEST_APP_ID = 4242;

  public static final String TEST_APP_KEY = "local-test-app-key";

  /**
   * The message of the rewarded videos that cannot be played.
   */
  public static final String VIDEO_CANNOT_PLAY_MESSAGE = "This video cannot be played: check your connection.";

  /**
   * The duration of the videos, in seconds.
   */
  public static final int VIDEO_SECONDS = 15;

  private static AdNetworkServer instance;

  /**
   * Starts the server once, on a free port, and sets the SDK's settings: its base URLs (the system properties
   * prilevio.trackingUrl, prilevio.consentUrl, prilevio.interstitialsUrl, prilevio.rewardedVideoUrl) to this server, and
   * prilevio.appId, prilevio.appKey to the test app.
   */
  public static synchronized AdNetworkServer start()
      throws IOException
  {
    if (instance == null)
    {
      instance = new AdNetworkServer();
      System.setProperty("prilevio.trackingUrl", instance.baseUrl + "/ads/tracking/");
      System.setProperty("prilevio.consentUrl", instance.baseUrl + "/rest/v3/");
      System.setProperty("prilevio.interstitialsUrl", instance.baseUrl + "/inter/ads/rest/v3/");
      System.setProperty("prilevio.rewardedVideoUrl", instance.baseUrl + "/video/ads/rest/v3/");
    }
    System.setProperty("prilevio.appId", Integer.toString(TEST_APP_ID));
    System.setProperty("prilevio.appKey", TEST_APP_KEY);
    return instance;
  }

  private final ObjectMapper objectMapper = new ObjectMapper();

  private final HttpServer server;

  public final String baseUrl;

  /**
   * The campaigns running, in the order their offers are made. Tests may change them.
   */
  public final List<Campaign> campaigns = new CopyOnWriteArrayList<>();

  /**
   * The files served under /media/, by name. Tests may remove some.
   */
  public final Map<String, byte[]> media = new ConcurrentHashMap<>();

  /**
   * Whether the consent service answers; when false it answers 503.
   */
  public volatile boolean consentServiceUp = true;

  /**
   * The text of the duration in the VAST of the videos, or null for a VAST without a duration.
   */
  public volatile String vastDuration;

  /**
   * Whether its VASTs are indented: each element and each text on a line of its own.
   */
  public volatile boolean indentedVast;

  /**
   * The advertising id of each user id it gave to an install.
   */
  public final Map<Long, String> installs = new ConcurrentHashMap<>();

  /**
   * The consent last sent for each user id.
   */
  public final Map<Long, Integer> consents = new ConcurrentHashMap<>();

  /**
   * The requests asked, each as its path (from the server's root) and its query parameters.
   */
  private final List<Map.Entry<String, Map<String, String>>> requests = new ArrayList<>();

  private long lastUserId = 1000;

  private int lastDownloadId;

  private int lastCampaignId;

  private AdNetworkServer()
      throws IOException
  {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", this::handle);
    server.start();
    baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    reset();
  }

  /**
   * Forgets the requests, installs and consents, the service is up again, the VAST gives the videos' duration, and one campaign of each kind runs: the
   * interstitial 1 and the rewarded video 2.
   */
  public synchronized void reset()
      throws IOException
  {
    requests.clear();
    installs.clear();
    consents.clear();
    consentServiceUp = true;
    vastDuration = "00:00:" + VIDEO_SECONDS;
    indentedVast = false;
    campaigns.clear();
    lastCampaignId = 0;
    media.clear();
    addCampaign(3);
    addCampaign(12);
    media.put("frame.png", png(360, 520, new Color(0x8d, 0x6e, 0x63)));
  }

  /**
   * Starts a campaign of this kind (3: interstitial, 12: rewarded video), with its media.
   */
  public synchronized Campaign addCampaign(int ctypeid)
      throws IOException
  {
    final Campaign campaign = new Campaign(++lastCampaignId, ctypeid);
    campaigns.add(campaign);
    if (ctypeid == 3)
    {
      media.put(campaign.image(), png(320, 480, new Color(0x15, 0x65, 0xc0)));
    }
    else
    {
      media.put(campaign.video(), mp4());
      media.put(campaign.endingPicture(), png(640, 360, new Color(0xef, 0x6c, 0x00)));
    }
    return campaign;
  }

  /**
   * @return the query parameters of each request asked to this path (from the server's root, without the query), in the
   * order they came
   */
  public synchronized List<Map<String, String>> asked(String path)
  {
    final List<Map<String, String>> asked = new ArrayList<>();
    for (Map.Entry<String, Map<String, String>> request : requests)
    {
      if (request.getKey().equals(path))
      {
        asked.add(request.getValue());
      }
    }
    return asked;
  }

  private synchronized void handle(HttpExchange exchange)
      throws IOException
  {
    final String path = exchange.getRequestURI().getPath();
    final Map<String, String> query = decode(exchange.getRequestURI().getRawQuery());
    requests.add(Map.entry(path, query));
    if (path.equals("/ads/tracking/add"))
    {
      final Map<String, Object> install = answer(200, "ok");
      install.put("dlid", ++lastDownloadId);
      install.put("usrid", ++lastUserId);
      installs.put(lastUserId, query.get("advuid"));
      send(exchange, 200, "application/json", objectMapper.writeValueAsBytes(install));
    }
    else if (path.equals("/ads/tracking/session"))
    {
      send(exchange, 200, "application/json", objectMapper.writeValueAsBytes(answer(200, "ok")));
    }
    else if (path.equals("/rest/v3/consent") && consentServiceUp == true)
    {
      consents.put(Long.parseLong(query.get("usrid")), Integer.parseInt(query.get("consent")));
      send(exchange, 200, "application/json", objectMapper.writeValueAsBytes(answer(200, "ok")));
    }
    else if (path.equals("/inter/ads/rest/v3/campaigns/") || path.equals("/video/ads/rest/v3/campaigns/"))
    {
      final int ctypeid = Integer.parseInt(query.get("ctypeid"));
      final List<Map<String, Object>> offers = new ArrayList<>();
      for (Campaign campaign : campaigns)
      {
        if (campaign.ctypeid == ctypeid)
        {
          offers.add(offer(campaign));
        }
      }
      final Map<String, Object> ad = answer(200, offers.isEmpty() ? "no offer" : "ok");
      ad.put("offers", offers);
      send(exchange, 200, "application/json", objectMapper.writeValueAsBytes(ad));
    }
    else if (path.startsWith("/media/") && media.containsKey(path.substring("/media/".length())))
    {
      final String name = path.substring("/media/".length());
      send(exchange, 200, name.endsWith(".png") ? "image/png" : "video/mp4", media.get(name));
    }
    else if (path.startsWith("/pixel/"))
    {
      send(exchange, 200, "image/png", png(1, 1, Color.WHITE));
    }
    else if (path.startsWith("/landing/"))
    {
      send(exchange, 200, "text/html", "<html><body>Advertiser</body></html>".getBytes(StandardCharsets.UTF_8));
    }
    else
    {
      send(exchange, path.equals("/rest/v3/consent") ? 503 : 404, "text/plain", new byte[0]);
    }
  }

  private Map<String, Object> offer(Campaign campaign)
  {
    final Map<String, Object> offer = new LinkedHashMap<>();
    offer.put("activeforappadplacementids", new String[0]);
    offer.put("producttypeid", 1);
    if (campaign.ctypeid == 3)
    {
      offer.put("adclklink", campaign.link(baseUrl));
      offer.put("adimgurl", baseUrl + "/media/" + campaign.image());
      offer.put("customclosebtnurl", "");
      offer.put("customframemargins", "20,20,20,20");
      offer.put("customframeurl", baseUrl + "/media/frame.png");
      offer.put("imppixurl", baseUrl + "/pixel/impression?campaign=" + campaign.id);
      offer.put("adw", 320);
      offer.put("adh", 480);
    }
    else
    {
      final String vast = "<VAST version=\"2.0\"><Ad id=\"" + campaign.id + "\"><InLine>"
          + "<Impression>" + baseUrl + "/pixel/video-impression?campaign=" + campaign.id + "</Impression>"
          + "<Creatives><Creative><Linear>"
          + (vastDuration == null ? "" : "<Duration>" + vastDuration + "</Duration>")
          + "<TrackingEvents><Tracking event=\"complete\">" + baseUrl + "/pixel/video-complete?campaign=" + campaign.id + "</Tracking></TrackingEvents>"
          + "<MediaFiles><MediaFile type=\"video/mp4\" width=\"1280\" height=\"720\">" + baseUrl + "/media/" + campaign.video() + "</MediaFile></MediaFiles>"
          + "</Linear></Creative>"
          + "<Creative><CompanionAds><Companion width=\"640\" height=\"360\">"
          + "<StaticResource creativeType=\"image/png\">" + baseUrl + "/media/" + campaign.endingPicture() + "</StaticResource>"
          + "<CompanionClickThrough>" + campaign.link(baseUrl).replace("&", "&amp;") + "</CompanionClickThrough>"
          + "</Companion></CompanionAds></Creative>"
          + "</Creatives></InLine></Ad></VAST>";
      offer.put("VAST", indentedVast ? vast.replace(">", ">\n  ").replace("</", "\n</") : vast);
      offer.put("videocannotplaymsg", VIDEO_CANNOT_PLAY_MESSAGE);
      offer.put("adw", 1280);
      offer.put("adh", 720);
    }
    return offer;
  }

  private static Map<String, Object> answer(int code, String message)
  {
    final Map<String, Object> answer = new LinkedHashMap<>();
    answer.put("respcode", code);
    answer.put("respmsg", message);
    return answer;
  }

  private static void send(HttpExchange exchange, int status, String contentType, byte[] bytes)
      throws IOException
  {
    exchange.getResponseHeaders().set("Content-Type", contentType);
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream body = exchange.getResponseBody())
    {
      body.write(bytes);
    }
  }

  /**
   * A plain image of one colour, as PNG.
   */
  private static byte[] png(int width, int height, Color color)
      throws IOException
  {
    final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < width; x++)
    {
      for (int y = 0; y < height; y++)
      {
        image.setRGB(x, y, color.getRGB());
      }
    }
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ImageIO.write(image, "png", bytes);
    return bytes.toByteArray();
  }

  /**
   * A placeholder video file: an MP4 file type box with no track.
   */
  private static byte[] mp4()
  {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    bytes.writeBytes(new byte[] { 0, 0, 0, 24 });
    bytes.writeBytes("ftypisom".getBytes(StandardCharsets.US_ASCII));
    bytes.writeBytes(new byte[] { 0, 0, 2, 0 });
    bytes.writeBytes("isommp41".getBytes(StandardCharsets.US_ASCII));
    return bytes.toByteArray();
  }

  private static Map<String, String> decode(String encoded)
      throws UnsupportedEncodingException
  {
    final Map<String, String> parameters = new LinkedHashMap<>();
    if (encoded != null && encoded.isEmpty() == false)
    {
      for (String parameter : encoded.split("&"))
      {
        final String[] keyAndValue = parameter.split("=", 2);
        parameters.put(URLDecoder.decode(keyAndValue[0], "UTF-8"), keyAndValue.length < 2 ? "" : URLDecoder.decode(keyAndValue[1], "UTF-8"));
      }
    }
    return parameters;
  }

}
