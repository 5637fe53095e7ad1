package net.fenvolor.web.request;

import com.google.protobuf.Message;

import net.fenvolor.protostore.CrudException;
import net.fenvolor.protostore.CrudStore;

/**
 * A generic interface for a returned store object. Stores are not given any
 * type information at request creation and therefore need the ability to
 * return something that supports the right type of data.
 *
 */
public interface Store {

  /**
   * Obtian a store for a given request. Note that the tye of Message provided via the
   * builder needs matching up to the originator interface used (the providing builder
   * creates the type for the getStore method). In addition the config created must be
   * able to support all message types or this will cause a CCE.
   *
   * @param <T> the message type
   * @param builder an empty builder instance that can be used to construct an empty message.
   * @return a store of the generic type specified
   * @throws CrudException if anything is in error
   */
  public <T extends Message> CrudStore<T> getStore(Message.Builder builder) throws CrudException;

  /**
   * Close the store and release its resources.
   */
  public void close();
}
