// Stand-in for the protostore library's CrudStore, which no registry serves.
package net.fenvolor.protostore;

import com.google.protobuf.Message;

/**
 * A store of messages of one type. Nothing in this project calls one, so it has no members.
 *
 * @param <T> the message type held
 */
public interface CrudStore<T extends Message> {
}
