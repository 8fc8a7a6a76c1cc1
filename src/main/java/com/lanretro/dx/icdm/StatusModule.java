/*
 * Application status module for this collector; it passes settings, producer and sink unchanged to
 * ApplicationStatusModule.
 */
package com.lanretro.dx.icdm;

import com.lanretro.lib.app.ApplicationStatusModule;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;

public class StatusModule extends ApplicationStatusModule {
  public StatusModule(Settings settings, Source<Message> producer, Sink<Message> sink) {

    super(settings, producer, sink);
  }
}
