/*
 * Builds wire bytes by writing messages back to back into one buffer, then checks the header
 * fields at fixed offsets. Message.readBuffer must return each message in turn, or null for a
 * frame that is cut short, of the wrong version or of an unknown type.
 */
package com.obtazo.airborne.client.network.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Frames on the LAN link: a 52-byte header (40-byte client id, type, version 1, total size) and
 * the body, read back whole and in order, and not before the whole frame has arrived.
 */
public class MessageFramingTest {

    private static final String CLIENT_ID = "9D6D4BCC2EB8D7FB401CC947513F02EB614C4AE6";

    /** The bytes on the wire: each message written as MessageSender writes it, one after another. */
    private static ByteBuffer frames(Message... messages) {
        ByteBuffer wire = ByteBuffer.allocate(4096);
        for (Message message : messages) {
            // Each message goes into its own 1024-byte buffer, which is flipped so only the
            // written bytes are appended; the whole wire is flipped once at the end for reading.
            ByteBuffer frame = ByteBuffer.allocate(1024);
            message.setClientId(CLIENT_ID);
            message.writeBuffer(frame);
            frame.flip();
            wire.put(frame);
        }
        wire.flip();
        return wire;
    }

    @Test
    public void framesRoundTrip() {
        String text = "{\"connectionStr\":\"é, ü\"}";
        ByteBuffer buffer = frames(new HelloMessage(1, "phone"), new TextMessage(131088, text));

        byte[] id = new byte[40];
        // duplicate() reads the id without moving the buffer's position, which readBuffer below
        // needs at 0; the absolute getInt calls leave it there too.
        buffer.duplicate().get(id);
        assertEquals(CLIENT_ID, new String(id, StandardCharsets.US_ASCII));
        // 52 + 4 + 4 + 5 = 65: the header, two 4-byte fields and the five bytes of "phone", so the
        // text frame's header starts at offset 65.
        int helloSize = 52 + 4 + 4 + 5;
        assertEquals(MessageType.HELLO.index(), buffer.getInt(40));
        assertEquals(1, buffer.getInt(44));
        assertEquals(helloSize, buffer.getInt(48));
        assertEquals(MessageType.TEXT.index(), buffer.getInt(helloSize + 40));
        // The size counts UTF-8 bytes, not chars: é and ü take two bytes each, so the body is
        // longer than text.length().
        assertEquals(52 + 8 + text.getBytes(StandardCharsets.UTF_8).length, buffer.getInt(helloSize + 48));

        HelloMessage hello = (HelloMessage) Message.readBuffer(buffer);
        assertEquals(1, hello.getAppId());
        assertEquals("phone", hello.getName());
        TextMessage message = (TextMessage) Message.readBuffer(buffer);
        assertEquals(131088, message.getId());
        assertEquals(text, message.getText());
        assertEquals(0, buffer.remaining());
    }

    @Test
    public void aFrameIsReadOnlyWhenWholeOfVersionOneAndOfAKnownType() {
        ByteBuffer whole = frames(new TextMessage(65537, "{\"result\":0}"));
        byte[] bytes = Arrays.copyOf(whole.array(), whole.limit());

        // Dropping the last byte leaves the frame incomplete, so readBuffer returns null.
        assertNull(Message.readBuffer(ByteBuffer.wrap(bytes, 0, bytes.length - 1)));

        // putInt on a wrapper writes into bytes itself; offset 44 is the version and offset 40 the
        // type.
        ByteBuffer.wrap(bytes).putInt(44, 2);
        assertNull(Message.readBuffer(ByteBuffer.wrap(bytes)));

        ByteBuffer.wrap(bytes).putInt(44, 1).putInt(40, 0x7777);
        assertNull(Message.readBuffer(ByteBuffer.wrap(bytes)));
    }
}
