package net.fenvolor.web.request;

import com.google.protobuf.Message;

import java.io.IOException;

/**
 * Generic interface for a Message::Builder to write itself to another message.
 * This is used when you want to be able to write an object to a message.
 * <br>
 *
 * @param <T> the type of builder to write to. This is effectively a restricted
 *            builder.
 */
public interface WriteMessage<T extends Message.Builder> {

  /**
   * Write the contents of this object to a message.
   *
   * @param builder the input builder
   */
  void toMessage(T builder) throws IOException;

}
