package net.fenvolor.web.request;

import com.google.protobuf.Message;

/**
 * Request message parser which can be used to read the input stream into a message
 * type which is then used to drive the store.
 * <br>
 *
 * @param <T> the message type to read from the request
 */
public interface ReadMessage<T extends Message> {

  /**
   * Create an instance of this from a previously parsed message.
   *
   * @param message the message to base the instance on.
   */
  void fromMessage(T message);
}
