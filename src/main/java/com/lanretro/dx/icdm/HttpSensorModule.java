/*
 * Periodically pulls batches of events from a remote event-export HTTP API and puts each event
 * into the message sink, resuming from a cursor saved on disk. init loads the saved cursor into
 * the shared field next, then schedules pollDataFeed on a single-thread scheduler. Each poll gets
 * a bearer token from authenticate and calls pullEvents repeatedly, pausing readInterval between
 * calls, for as long as handleSuccess reports a non-empty batch with a next cursor. handleSuccess
 * advances next as a side effect, and pollDataFeed writes it back to the checkpoint file when the
 * loop ends. shutdown stops the scheduler before sending a shutdown message to the sink.
 */
package com.lanretro.dx.icdm;

import com.lanretro.http.support.FluentExecutors;
import com.lanretro.http.support.HttpRequester;
import com.lanretro.http.support.ProxySupport;
import com.lanretro.lib.app.Module;
import com.lanretro.lib.app.SimpleModule;
import com.lanretro.lib.http.ProxySettings;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.parser.JsonStreamParser;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.util.Exceptions;
import com.lanretro.lib.util.Json;
import com.lanretro.lib.util.Lists;
import com.lanretro.lib.util.Maps;
import com.lanretro.lib.util.UserAgent;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.apache.http.HttpHeaders.ACCEPT;
import static org.apache.http.HttpHeaders.CONTENT_TYPE;

public class HttpSensorModule extends SimpleModule implements Module.Producer {
  private static final Logger logger = LoggerFactory.getLogger(HttpSensorModule.class);

  /**
   * Resolved against the settings home directory in the constructor; the file holds a single JSON
   * object whose only key is the cursor.
   */
  private static final String CURSOR_FILENAME = "checkpoint.json";

  private static final String EVENTS_ALL = "ALL";
  private static final String NEXT_KEY = "next";

  //ICDM Server API
  private static final String LOGINAPI = "https://%s/v1/oauth2/tokens";
  private static final String EVENTAPI = "https://%s/v1/event-export";


  private static final String NEXTKEY = "next";
  private static final String EVENTSKEY = "events";
  private static final String MESSAGEKEY = "message";

  /**
   * Cursor for the next request: loaded by init, replaced by handleSuccess only after a successful
   * batch, sent in each poll request body and persisted by saveCheckpoint. It stays null when
   * there is no usable checkpoint.
   */
  private Object next;

  // From configuration
  private final URI authUrl;
  private final URI dataUrl;
  private final String clientId;
  private final String clientSecret;
  private final int batchSize;


  /**
   * batch_size is sent as the request "limit"; the constructor accepts values from 0 to
   * MAXBATCHSIZE inclusive.
   */
  private static final int DEFAULTBATCHSIZE = 1000;
  private static final int MAXBATCHSIZE = 10000;

  /**
   * Delay in milliseconds from the end of one poll run to the start of the next, as used by
   * scheduleWithFixedDelay.
   */
  private final long idleInterval;
  /**
   * Pause in milliseconds between consecutive page requests within a single poll run.
   */
  private final long readInterval;

  private final ScheduledExecutorService scheduler;
  /**
   * Volatile because init sets it and shutdown reads it, possibly from different threads.
   */
  private volatile ScheduledFuture<?> future;

  /**
   * Sends every HTTP request; it is the insecure variant only when proxy settings force insecure
   * connections.
   */
  private final Executor executor;


  private final HttpRequester requester;
  private final ProxySettings proxySettings;

  private final Path checkpointFile;
  private final Sink<Message> sink;
  private static final String JSON_CONTENTYPE = "application/json";

  /**
   * Reads all configuration up front. It throws IllegalArgumentException when settings has no home
   * directory or batch_size is outside 0 to 10000. The host value is substituted into the %s of
   * both URL templates.
   */
  public HttpSensorModule(Settings settings, Sink<Message> sink) {
    super(settings);
    this.sink = ensure(sink);

    // Get the checkpoint file
    // Make sure it's always absolute path
    Path path = settings.home()
        .orElseThrow(
            () -> new IllegalArgumentException("No home directory"));
    // Made absolute so that checkpoint reads and writes do not depend on the process working
    // directory.
    checkpointFile = path.resolve(CURSOR_FILENAME).toAbsolutePath();

    batchSize = settings.get("batch_size", DEFAULTBATCHSIZE);
    if(batchSize < 0 || batchSize > MAXBATCHSIZE)
      throw new IllegalArgumentException("Illegal batch_size: " + batchSize);
    // Get connection info
    String host = settings.mustGet("host");
    authUrl = URI.create(String.format(LOGINAPI, host));
    dataUrl = URI.create(String.format(EVENTAPI, host));

    clientId = settings.mustGet("client_id");
    clientSecret = settings.mustGet("client_secret");

    // Idle interval doesn't have to equal read interval
    // After calling readdata once, we have a next/cursor value that corresponds to the previous event we read (including nothing)
    idleInterval = settings.get("idle_interval", 5 * 60 * 1000); // default 5 minutes
    // Event API read interval
    readInterval = settings.get("read_interval", 1000);
    Boolean useProxy = settings.get("use_proxy", Boolean.FALSE);
    // Proxy settings come from the environment only when use_proxy is true; otherwise
    // proxySettings stays null.
    proxySettings = Boolean.TRUE.equals(useProxy) ?
        ProxySettings.createFromEnvironment() : null;
    if(proxySettings != null && proxySettings.isForceInsecure()){
      executor = FluentExecutors.newInsecureExecutor();
    }else {
      executor = Executor.newInstance();
    }
    ProxySupport.optionalConfigureAuth(proxySettings, executor);


    scheduler = Executors.newSingleThreadScheduledExecutor();

    // Built from the full settings map; it drives the retry logic of executeWithRetry in
    // authenticate and pullEvents.
    requester = HttpRequester.builder().settingsWithStandardDefaults(settings.toMap()).build();
  }

  @Override
  public void init() throws Exception {
    super.init();

    // check the checkpoint file to see if there is a cursor stored.
    if (Files.exists(checkpointFile)) {
      logger.info("init - reading checkpoint file: {}", checkpointFile);
      try {

        @SuppressWarnings("unchecked")
        Map<String, Object> checkpoint = (Map<String, Object>) com.lanretro.lib.util.Files.readJson(checkpointFile);
        if (checkpoint != null) {
          // A checkpoint object without the key also leaves next null.
          next = checkpoint.get(NEXT_KEY);

        } else {
          logger.warn("init - missing 'next' in the checkpoint file: {}", checkpointFile);
        }

      } catch (IOException e) {
        logger.warn("init - failed to read the checkpoint file: {}", checkpointFile, e);
      }
    }

    // Schedule an event retrieval task
    future = scheduler.scheduleWithFixedDelay(this::pollDataFeed, 1000, idleInterval, TimeUnit.MILLISECONDS);
  }

  @Override
  public void shutdown() {
    super.shutdown();

    scheduler.shutdown();
    if (future != null) {
      // cancel(true) interrupts a running poll; the Thread.sleep in pollDataFeed then throws
      // InterruptedException, which ends the run.
      if (future.cancel(true))
        logger.info("Shutdown - schedule cancelled");
      else
        logger.info("Shutdown - failed to cancel schedule");
    }

    try {
      // Waits up to 10 seconds for a graceful stop, then forces it and waits another 10 seconds.
      if (!scheduler.awaitTermination(10, TimeUnit.SECONDS)) {
        scheduler.shutdownNow(); // Cancel currently executing tasks
        // Wait a while for tasks to respond to being cancelled
        if (!scheduler.awaitTermination(10, TimeUnit.SECONDS))
          logger.warn("Scheduler did not terminate");
      }
    } catch (InterruptedException ie) {
      logger.warn("Interrupted while waiting for scheduler to terminate");
      // (Re-)Cancel if current thread also interrupted
      scheduler.shutdownNow();
      // Preserve interrupt status
      Thread.currentThread().interrupt();
    }

    sendShutdownMessage(sink);
  }

  //Return true if data processed successfully,false otherwise
  private Boolean handleSuccess(HttpResponse response) {
    int statusCode = response.getStatusLine().getStatusCode();
    if (statusCode == HttpStatus.SC_OK) {
      // try-with-resources closes the response stream on every exit path, including the early
      // returns.
      try (InputStream stream = response.getEntity().getContent()) {
        Map<String, Object> parsed = (Map<String, Object>) JsonStreamParser.to(stream);
        if (logger.isTraceEnabled()) {
          logger.trace("Response data:\n{}", Json.format(parsed));
        }
        if (parsed != null) {

          String message = (String) parsed.get(MESSAGEKEY);
          if (message != null) {
            logger.warn("Error message returned: {}", message);
            return Boolean.FALSE;
          }
          // If no events returned, it means that the end of the event time range has been reached, all data were queried.
          List<Map<String, Object>> events = Message.cast(parsed.get(EVENTSKEY));
          if (Lists.isEmpty(events)) {
            if (logger.isInfoEnabled()) {
              logger.info("All events from the time range have been processed");
            }
            return Boolean.FALSE;
          } else {
            if (logger.isInfoEnabled()) {
              logger.info("Received events: {}", events.size());
            }
            // Events are delivered before the cursor is checked, so a batch without "next" still
            // reaches the sink, but the cursor does not advance.
            for (Map<String, Object> event : events) {
              sink.put(new SimpleMessage(event));
            }

            // remember the next cursor for the following request
            Object cursor = parsed.get(NEXTKEY);
            if (cursor == null) {
              logger.info("the {} key does not exist in the response body", NEXTKEY);
              return Boolean.FALSE;
            } else {
              next = cursor;
              if (logger.isInfoEnabled()) {
                logger.info("Response {}: {}", NEXTKEY, Json.toString(next));
              }
              return Boolean.TRUE; // data processed successfully, do not need to wait. A new request can be make immediately if there are more events available.
            }
          }
        }
      } catch (IOException e) {
        logger.warn("Failed to parse response body", e);
      } catch (Exception e) {
        logger.warn("Invalid response body", e);
      }

    } else if (statusCode != HttpStatus.SC_NO_CONTENT) {
      logger.warn("Unexpected response status code: {}", statusCode);
    }
    return Boolean.FALSE; // wait for next scheduled pollDataFeed
  }

  //Return true if more events may be available, false otherwise
  private Boolean pullEvents(String token) throws InterruptedException {
    try {
      URI uri = new URIBuilder(dataUrl).build();
      if (logger.isDebugEnabled()) {
        logger.debug("Request URL: {}", uri);
      }
      return requester.executeWithRetry("poll request",
              () -> {
                Request req =
                        Request.Post(uri)
                          .userAgent(UserAgent.get())
                          .addHeader(ACCEPT, JSON_CONTENTYPE)
                          .addHeader(CONTENT_TYPE, JSON_CONTENTYPE);
                req.addHeader(createBearerAuthHeader(token));
                Map<String, Object> data = new HashMap<>();
                data.put("product", "SAEP");
                data.put("feature_name", EVENTS_ALL);
                data.put("limit", batchSize);
                Maps.put(data, NEXT_KEY, next);
                String body = Json.mapToString(data);
                if (logger.isDebugEnabled()) {
                  logger.debug("Request body: {}, {} cursor = {}", body, NEXT_KEY, next);
                }
                req.bodyString(body,ContentType.APPLICATION_JSON);
                ProxySupport.optionalViaProxy("poll request", proxySettings, req);
                return executor.execute(req).returnResponse();
              },

              this::handleSuccess,
              (sc, reason) -> {
                initiateAbnormalExit(reason);
                return Boolean.FALSE;
              },
              t -> {
                String reason = Exceptions.friendlyMessage(t);
                if (t instanceof UnknownHostException) {
                  if (reason.contains("Temporary failure"))
                    logger.warn(reason);
                  else
                    logger.error(reason);
                } else {
                  initiateAbnormalExit(reason);
                }
                return Boolean.FALSE;
              }

      );
    } catch (URISyntaxException e) {
      logger.error("Failed to build URL: " + dataUrl, e);
      initiateExit(2, "failed to build URL");
      return Boolean.FALSE;
    }
  }

  /**
   * Exchanges the client id and secret, sent as a Basic Authorization header, for the
   * "access_token" string in the JSON response. It returns null on a parse failure, a failed
   * status or a thrown error, and pollDataFeed then skips the run. A 403 status exits with code 2;
   * other failed statuses start an abnormal exit.
   */
  private String authenticate() throws InterruptedException {
    try{
      URI uri = new URIBuilder(authUrl).build();
      if (logger.isInfoEnabled()) {
        logger.info("Authorization URL: {}", uri);
      }
      return requester.executeWithRetry("authenticate",
              () -> {
                Request req =
                        Request.Post(uri)
                                .userAgent(UserAgent.get())
                                .addHeader(ACCEPT, JSON_CONTENTYPE)
                                .addHeader(CONTENT_TYPE, "application/x-www-form-urlencoded");
                req.addHeader(createBasicAuthHeader(clientId, clientSecret));
                ProxySupport.optionalViaProxy("authenticate", proxySettings, req);
                return executor.execute(req).returnResponse();
              },
              ret -> {
                try {
                  Map<String, Object> parsed = (Map<String, Object>) JsonStreamParser.to(ret.getEntity().getContent());
                  String token = (String) parsed.get("access_token");
                  return token;
                } catch (IOException e) {
                  logger.info("Failed to parse response body", e);
                }
                return null;
              },
              (sc, reason) -> {
                if (sc == HttpStatus.SC_FORBIDDEN)
                  initiateExit(2, reason);
                else
                  initiateAbnormalExit(reason);
                return null;
              },
              t -> {
                String reason = Exceptions.friendlyMessage(t);
                if (t instanceof UnknownHostException) {
                  if (reason.contains("Temporary failure"))
                    logger.warn(reason);
                  else
                    logger.error(reason);
                } else {
                  initiateAbnormalExit(reason);
                }
                return null;
              }
      );
    }catch(URISyntaxException e){
      logger.error("Failed to build authentication URL: " + authUrl, e);
      initiateExit(2, "failed to build authentication URL");
      return null;
    }
  }

  /**
   * Runs on the scheduler thread. One token is fetched per run and reused for every page. For
   * example, with batch_size 1000, responses of 1000 events, 1000 events and then none mean three
   * pullEvents calls with two readInterval sleeps. The checkpoint is saved even when the loop ends
   * on a failure, which is correct because next advances only on success.
   */
  private void pollDataFeed() {
    try {
      String accessToken = authenticate();
      if (accessToken != null) {
        boolean hasMoreData = pullEvents(accessToken);

        while (hasMoreData) {
          Thread.sleep(readInterval);
          hasMoreData = pullEvents(accessToken);
        }
        // save the latest cursor here
        saveCheckpoint(next);
      }
    } catch (InterruptedException e) {
      logger.info("Interrupted pollDataFeed thread");
      // Restore the interrupted status
      Thread.currentThread().interrupt();
    } catch (Exception ex) {
      logger.error("Unexpected exception", ex);
    }
  }


  /**
   * Encodes "username:password" in Base64. For example, "a" and "b" give the header value "Basic
   * YTpi".
   */
  private static Header createBasicAuthHeader(String username, String password) {
    final String auth = username + ":" + password;
    final Base64.Encoder encoder = Base64.getEncoder();
    return new BasicHeader("Authorization", "Basic " + encoder.encodeToString(auth.getBytes()));
  }

  private static Header createBearerAuthHeader(String accessToken) {
    return new BasicHeader("Authorization", "Bearer " + accessToken);
  }

  /**
   * Overwrites the file with {"next": cursor}. A null cursor skips the write, so an existing
   * checkpoint is kept. A write failure starts an abnormal exit.
   */
  private void saveCheckpoint(Object next) {
    if (next != null) {
      Map<String, Object> cursor = Collections.singletonMap(NEXT_KEY, next);
      String json = Json.mapToString(cursor);

      if (logger.isDebugEnabled()) {
        logger.debug("Saving checkpoint '{}' to file: {}", json, checkpointFile);
      }


      try {
        Files.write(checkpointFile, json.getBytes(StandardCharsets.UTF_8));
      } catch (IOException e) {
        initiateAbnormalExit("Unable to save the checkpoint file: %s", checkpointFile);
      }
    }
  }
}
