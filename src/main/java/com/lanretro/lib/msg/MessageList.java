package com.lanretro.lib.msg;

import com.lanretro.lib.util.Maps;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Several messages that travel as one.
 */
public class MessageList implements Message, Iterable<Message> {
    private final List<Message> messages;

    public MessageList(List<Message> messages) {
        this.messages = Objects.requireNonNull(messages, "messages");
    }

    public int size() {
        return messages.size();
    }

    @Override
    public Iterator<Message> iterator() {
        return messages.iterator();
    }

    /**
     * @return the data of the messages, as a list under "messages"
     */
    @Override
    public Map<String, Object> toMap() {
        return Maps.create("messages", messages.stream().map(Message::toMap).collect(Collectors.toList()));
    }
}
