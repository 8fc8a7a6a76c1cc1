/*
 * Rewrites each event map in place before output. It drops null and empty-string values, moves
 * reference fields to new names, decodes the time fields and normalizes one feature name.
 */
package com.lanretro.dx.icdm;

import com.lanretro.collector.common.CollectorModule;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.util.Maps;
import com.lanretro.lib.util.TimeUtils;

import java.util.Map;

public class TransformerModule extends CollectorModule {
  private static final String POLICY_MANAGER = "POLICY_MANAGER";
  private static final String POLICY_MANAGER_CAMELCASE = "Policy Manager";


  public TransformerModule(Settings config, Source<Message> producer, Sink<Message> sink) {
    super(config, producer, sink);
  }

  @Override
  protected final String ProductUUID() {
    return "31B0C880-0229-49E8-94C5-48D56B1BD7B9";
  }

  @Override
  protected Map<String,Object> translate(Map<String, Object> in) {
    // Empty values are removed first, so the Maps.put calls below move only values that survived
    // the filter.
    removeEmptyValues(in);
    in.remove("product_name");
    // The order matters: ref_uid moves to ref_orig_uid before uuid takes the ref_uid key,
    // otherwise the original value would be overwritten.
    Maps.put(in, "ref_orig_uid", in.remove("ref_uid"));
    Maps.put(in, "ref_log_name", in.remove("log_name"));
    Maps.put(in, "ref_log_time", in.remove("log_time"));
    Maps.put(in, "ref_uid", in.remove("uuid"));

    in.computeIfPresent("time", (key, value) -> TimeUtils.decodeTime(value));
    in.computeIfPresent("end_time", (key, value) -> TimeUtils.decodeTime(value));

   // Only the exact value "Policy Manager" is replaced; all other feature names are kept.
   if (POLICY_MANAGER_CAMELCASE.equals(in.get("feature_name"))) {
      in.replace("feature_name", POLICY_MANAGER);
    }
    return in;
  }

  /**
   * Whitespace-only strings are kept; only null and "" are removed.
   */
  private static void removeEmptyValues(Map<String, Object> in) {
      in.entrySet().removeIf(entry -> {
        Object value = entry.getValue();
        return (value == null || (value instanceof String && ((String) value).isEmpty()));
      });
  }
}
