/*
 * Provides the application status module for this package by passing the settings, input source
 * and output sink unchanged to ApplicationStatusModule.
 */
package com.lanretro.splunk;

import com.lanretro.lib.app.ApplicationStatusModule;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;

public class StatusModule extends ApplicationStatusModule {
    public StatusModule(
            final Settings settings,
            final Source<Message> in,
            final Sink<Message> out) {
        super(settings, in, out);
    }
}
